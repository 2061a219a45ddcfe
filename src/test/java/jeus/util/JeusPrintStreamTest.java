/*
 * Checks that after setJeusStream, text printed to System.out and System.err ends up in the
 * jeus.system.out and jeus.system.err loggers.
 */
package jeus.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import jeus.util.logging.JeusLogger;
import jeus.util.logging.RecordingHandler;

class JeusPrintStreamTest {
    @Test
    void systemOutAndErrGoToTheirLoggers() {
        PrintStream out = System.out, err = System.err;
        RecordingHandler outRecords = new RecordingHandler(), errRecords = new RecordingHandler();
        JeusLogger.getLogger("jeus.system.out").addHandler(outRecords);
        JeusLogger.getLogger("jeus.system.err").addHandler(errRecords);
        try {
            // The standard streams are replaced here and put back in the finally block, so later
            // tests print normally.
            JeusPrintStream.setJeusStream();
            System.out.println("to the log");
            System.out.print(42);
            System.out.write('!');
            System.err.print("oops");
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // println keeps its line separator, and print(42) and write('!') join the same text with
        // no break.
        assertEquals("to the log" + System.lineSeparator() + "42!", outRecords.text.toString());
        assertEquals("oops", errRecords.text.toString());
    }
}
