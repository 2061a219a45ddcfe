/*
 * Catches System.out while ErrorMsgManager.main runs for a known and an unknown module name, then
 * checks the printed statistics and error line.
 */
package jeus.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** main empties the module's message map, so it runs in a JVM of its own (surefire reuseForks=false). */
class ErrorMsgManagerMainTest {
    @Test
    void mainPrintsTheStatisticsOfAModule() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush pushes each printed line into the byte buffer, so nothing is still held when
        // the stream is swapped back.
        System.setOut(new PrintStream(bytes, true));
        try {
            ErrorMsgManager.main(new String[] {"Console"});
            ErrorMsgManager.main(new String[] {"NoSuchModule"});
        } finally {
            System.setOut(out);
        }
        String printed = bytes.toString();
        assertTrue(printed.contains("module name : Console"), printed);
        // The Console module holds 55 messages at SEVERE level.
        assertTrue(printed.contains("Level : SEVERE, Number of messages : 55"), printed);
        assertTrue(printed.contains("The module name NoSuchModule is not correct"), printed);
    }
}
