package jeus.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class JeusOutputStreamWriterTest {
    @Test
    void textIsHeldUntilThePastTheThresholdThenEncoded() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JeusOutputStreamWriter writer = new JeusOutputStreamWriter(out, "UTF-16BE", 4);
        writer.write("abcd");
        assertEquals(0, out.size());
        writer.write('é');
        assertEquals("abcdé", out.toString("UTF-16BE"));
        writer.write("xy");
        writer.flush();
        assertEquals("abcdéxy", out.toString("UTF-16BE"));
    }

    @Test
    void withoutABufferStringsAreWrittenAtOnce() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new JeusOutputStreamWriter(out, "ISO-8859-1", 0).write("é");
        assertArrayEquals(new byte[] {(byte) 0xE9}, out.toByteArray());
    }
}
