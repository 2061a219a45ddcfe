/*
 * Tests a writer that holds characters until there are more than a threshold, then encodes them
 * all into the stream underneath. It covers flush and close reaching that stream, many threads
 * writing at once, and a threshold of 0.
 */
package jeus.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class JeusOutputStreamWriterTest {
    @Test
    void textIsHeldUntilThePastTheThresholdThenEncoded() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The threshold is 4 characters.
        JeusOutputStreamWriter writer = new JeusOutputStreamWriter(out, "UTF-16BE", 4);
        writer.write("abcd");
        // Four characters only reach the threshold, so nothing is written yet.
        assertEquals(0, out.size());
        writer.write('é');
        // The fifth character goes past the threshold, so all five are encoded and written
        // together.
        assertEquals("abcdé", out.toString("UTF-16BE"));
        writer.write("xy");
        // "xy" stays under the threshold, so only flush writes it.
        writer.flush();
        assertEquals("abcdéxy", out.toString("UTF-16BE"));
    }

    @Test
    void flushAndCloseReachTheStreamUnderneath() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The BufferedOutputStream in between shows that flush and close are passed on to the
        // stream underneath.
        JeusOutputStreamWriter writer = new JeusOutputStreamWriter(new BufferedOutputStream(out), "UTF-8", 100);
        writer.write("held");
        writer.flush();
        assertEquals("held", out.toString("UTF-8"));
        writer.write(" and closed");
        writer.close();
        assertEquals("held and closed", out.toString("UTF-8"));
    }

    @Test
    void concurrentWritersLoseNoCharacter() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Four threads each write 100000 characters; ISO-8859-1 makes each one byte, so any lost
        // character shows as fewer than 400000 bytes.
        JeusOutputStreamWriter writer = new JeusOutputStreamWriter(out, "ISO-8859-1", 8);
        Thread[] writers = new Thread[4];
        for (int i = 0; i < writers.length; i++) {
            writers[i] = new Thread(() -> {
                try {
                    for (int j = 0; j < 100000; j++)
                        writer.write('x');
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            writers[i].start();
        }
        for (Thread t : writers)
            t.join();
        writer.flush();
        assertEquals(400000, out.size());
    }

    @Test
    void withoutABufferStringsAreWrittenAtOnce() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With a threshold of 0 the string is written at once; in ISO-8859-1 é is the single byte
        // 0xE9.
        new JeusOutputStreamWriter(out, "ISO-8859-1", 0).write("é");
        assertArrayEquals(new byte[] {(byte) 0xE9}, out.toByteArray());
    }
}
