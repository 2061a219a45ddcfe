package jeus.util.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import jeus.util.ErrorMsgManager;

/**
 * A record whose message is a catalogue message, filled in with the record's parameters, or a
 * mail notification with a subject.
 */
public class ErrorLogRecord extends LogRecord {
    private int msgNum;
    private String subject;
    private String appName;

    public ErrorLogRecord(Level level, int msgNum) {
        super(level, null);
        this.msgNum = msgNum;
    }

    public ErrorLogRecord(Level level, String subject, String msg) {
        super(level, msg);
        this.subject = subject;
    }

    /**
     * The catalogue text with the parameters filled in; a number of 0 or less gives the plain
     * message, and an unknown positive number the catalogue's placeholder.
     */
    public String getMessage() {
        String text = ErrorMsgManager.getErrorStringMessage(msgNum, getParameters());
        return text == null ? super.getMessage() : text;
    }

    public int getMessageNumber() {
        return msgNum;
    }

    public String getSubject() {
        return subject;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }
}
