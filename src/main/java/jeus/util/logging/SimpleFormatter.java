package jeus.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.LogRecord;

import jeus.util.StringUtil;

/**
 * One line per record: [time] [level] [logger] message, then the stack trace of a thrown
 * exception. A SystemOutRecord prints as exactly the text that was written.
 */
public class SimpleFormatter extends JeusFormatter {
    public String format(LogRecord record) {
        if (record instanceof SystemOutRecord) {
            return record.getMessage();
        }
        StringBuffer buf = new StringBuffer(128);
        buf.append('[').append(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date(record.getMillis())))
                .append("] [").append(record.getLevel().getName()).append("] [").append(record.getLoggerName())
                .append("] ").append(record instanceof ErrorLogRecord ? record.getMessage() : formatMessage(record))
                .append(StringUtil.lineSeparator);
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            buf.append(trace);
        }
        return buf.toString();
    }
}
