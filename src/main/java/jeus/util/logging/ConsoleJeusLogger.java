/*
 * Logs under the name system.out by printing each record's raw message to the given PrintStream,
 * adding no newline or formatting.
 */
package jeus.util.logging;

import java.io.PrintStream;
import java.util.logging.LogRecord;

public class ConsoleJeusLogger extends JeusLogger {
    private PrintStream out;

    public ConsoleJeusLogger(PrintStream out) {
        super("system.out");
        this.out = out;
    }

    public void log(LogRecord record) {
        out.print(record.getMessage());
    }

    public void flush() {
        out.flush();
    }
}
