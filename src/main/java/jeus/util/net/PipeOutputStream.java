package jeus.util.net;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a pipe socket.
 */
class PipeOutputStream extends OutputStream {
    private final int fd;

    PipeOutputStream(int fd) {
        this.fd = fd;
    }

    /** Writes all len bytes; an error throws. */
    private native void write0(int fd, byte[] b, int off, int len) throws IOException;

    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        write0(fd, b, off, len);
    }
}
