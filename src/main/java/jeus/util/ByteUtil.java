package jeus.util;

public class ByteUtil {
    /** The big-endian int in the four bytes starting at offset. */
    public static int convertToInt(byte[] buf, int offset) {
        return ((buf[offset] & 0xff) << 24) | ((buf[offset + 1] & 0xff) << 16)
                | ((buf[offset + 2] & 0xff) << 8) | (buf[offset + 3] & 0xff);
    }
}
