package jeus.util.logging;

import java.io.PrintStream;
import java.util.logging.LogRecord;

import jeus.util.JeusPrintStream;

/**
 * Writes each formatted record to the console stream that JeusPrintStream kept before any
 * redirect, so that the redirect of System.out does not come back here.
 */
public class ConsoleHandler extends JeusHandler {
    private final PrintStream out = JeusPrintStream.out;

    public ConsoleHandler() {
        setFormatter(new SimpleFormatter());
    }

    public synchronized void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        out.print(getFormatter().format(record));
        out.flush();
    }

    public void flush() {
        out.flush();
    }

    public void close() {
        flush();
    }
}
