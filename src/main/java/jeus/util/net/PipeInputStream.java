package jeus.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

/**
 * Reads a pipe socket. It waits at most the socket's timeout (0 waits forever) and gives -1 at
 * the end of the stream.
 */
class PipeInputStream extends InputStream {
    private final PipeSocketImpl impl;

    PipeInputStream(PipeSocketImpl impl) {
        this.impl = impl;
    }

    /** Bytes read, -1 at the end, -2 when the timeout passed; an error throws. */
    private native int read0(int fd, byte[] b, int off, int len, int timeout) throws IOException;

    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        int n = read0(impl.getFileDescriptor(), b, off, len, impl.getTimeout());
        if (n == -2)
            throw new SocketTimeoutException("pipe read timed out");
        return n;
    }
}
