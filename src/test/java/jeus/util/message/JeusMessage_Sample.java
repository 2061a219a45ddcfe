package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/** A message module of the tests: a helper int field, and a message with braces around no number. */
public class JeusMessage_Sample extends JeusMessage {
    public static final String moduleName = "Sample";
    public static int startNumber = 1;
    public static int Sample_1;
    public static final Level Sample_1_LEVEL = Level.INFO;
    public static final String Sample_1_MSG = "keep {x} as it is";

    static {
        ErrorMsgManager.init(JeusMessage_Sample.class);
    }
}
