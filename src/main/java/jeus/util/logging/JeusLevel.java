package jeus.util.logging;

import java.util.logging.Level;

/**
 * The standard levels plus DEBUG, between FINE and CONFIG, and DEV, between FINEST and FINER.
 */
public class JeusLevel extends Level {
    public static final Level DEBUG = new JeusLevel("DEBUG", 600);
    public static final Level DEV = new JeusLevel("DEV", 350);

    protected JeusLevel(String name, int value) {
        super(name, value);
    }

    /**
     * Takes a standard name or number, DEBUG or DEV.
     */
    public static Level parse(String name) {
        if (name.equalsIgnoreCase("DEBUG"))
            return DEBUG;
        if (name.equalsIgnoreCase("DEV"))
            return DEV;
        return Level.parse(name);
    }

    /**
     * A level for any int value: a known level when one has that value, else a new one.
     */
    public static Level getTempLevel(int value) {
        return parse(Integer.toString(value));
    }
}
