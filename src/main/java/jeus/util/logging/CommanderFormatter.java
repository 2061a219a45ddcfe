package jeus.util.logging;

import java.util.logging.LogRecord;

import jeus.util.StringUtil;

/**
 * The message text alone, for command-line tools.
 */
public class CommanderFormatter extends JeusFormatter {
    public String format(LogRecord record) {
        return (record instanceof ErrorLogRecord ? record.getMessage() : formatMessage(record)) + StringUtil.lineSeparator;
    }
}
