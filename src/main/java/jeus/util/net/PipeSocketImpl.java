/*
 * Wraps a native pipe socket, named by a path, around a JeusFileDescriptor. A client calls
 * connect(). A server calls listen() and then accept() repeatedly, and each accepted descriptor
 * becomes a new PipeSocketImpl wrapped in a PipeSocket. The output stream is built on the
 * descriptor number current at the time of the call, so streams should be taken after connect or
 * accept. Only two options are handled: the send buffer size, which goes to native code, and a
 * timeout kept only in Java. close() releases the native descriptor and drops the reference.
 */
package jeus.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketOptions;

/**
 * A class implementing a socket for pipe.
 *
 * @see JeusNetUtil
 */
public class PipeSocketImpl {
    static {
        // forces JeusNetUtil class initialization
        boolean pipeSupported = JeusNetUtil.pipeSupported;
    }
    /**
     * Pipe path used by connect and listen, passed on to accepted sockets and quoted in error
     * messages.
     */
    private String path;
    /**
     * Descriptor currently owned; the public constructor starts it at -1, and it becomes null
     * after close().
     */
    private JeusFileDescriptor fd;

    /**
     * Listening descriptor saved by listen() for accept(); until listen() succeeds it keeps its
     * default of 0.
     */
    private int listenfd;

    /**
     * SO_TIMEOUT is only stored here and never passed to setsockopt; package classes read it back
     * through getTimeout().
     */
    private int timeout;

    /**
     * These native calls return a descriptor number, and the Java callers treat zero or below as
     * failure.
     */
    private native int pipeConnect(String path) throws IOException;

    private native int pipeListen(String path, int backlog) throws IOException;

    private native int pipeAccept(int fd) throws IOException;

    private native void pipeClose(int fd) throws IOException;

    private native void setsockopt(int fd, int opt_name, Object arg) throws SocketException;

    private native Object getsockopt(int fd, int opt_name) throws SocketException;

    static native boolean isBigEndian();

    static native String getenv(String key);

    /**
     * Creates an unconnected endpoint with descriptor -1, which connect() or listen() later
     * replaces.
     */
    public PipeSocketImpl(String path) {
        this.path = path;
        this.fd = new JeusFileDescriptor(-1);
    }

    /**
     * Used only by accept() to wrap a descriptor that is already connected.
     */
    private PipeSocketImpl(String path, JeusFileDescriptor fd) {
        this.path = path;
        this.fd = fd;
    }

    public void connect() throws IOException {
        this.fd = new JeusFileDescriptor(pipeConnect(path));
        // A zero or negative descriptor is a failure, but fd has already been replaced by that
        // failed value.
        if (fd == null || fd.getFileDescriptor() <= 0) {
            throw new IOException("socket(" + path + ")" + " connect failed");
        }
    }

    public void listen(int backlog) throws IOException {
        this.fd = new JeusFileDescriptor(pipeListen(path, backlog));
        if (fd == null || fd.getFileDescriptor() <= 0) {
            throw new IOException("socket(" + path + ")" + " listen failed");
        } else {
            // Kept apart from fd so that accept() always uses the listening descriptor.
            this.listenfd = fd.getFileDescriptor();
        }
    }

    public PipeSocket accept() throws IOException {
        // Each accepted connection gets its own PipeSocketImpl with the same path, while this
        // object keeps listening.
        int cfd = pipeAccept(listenfd);
        if (cfd <= 0) {
            throw new IOException("socket(" + path + ")" + " accept failed");
        }

        PipeSocketImpl impl = new PipeSocketImpl(path, new JeusFileDescriptor(cfd));

        return new PipeSocket(path, impl);
    }

    public InputStream getInputStream() throws IOException {
        // The input stream gets this whole object rather than the raw descriptor, so it can reach
        // getTimeout().
        return new PipeInputStream(this);
    }

    public OutputStream getOutputStream() throws IOException {
        // The descriptor number is read now, so calling this before connect passes -1.
        return new PipeOutputStream(this.fd.getFileDescriptor());
    }

    /**
     * Only SO_SNDBUF and SO_TIMEOUT are accepted and any other throws SocketException; for
     * SO_TIMEOUT the argument must be an Integer, or the cast fails.
     */
    public void setOption(int opt_name, Object arg) throws SocketException {
        switch (opt_name) {
            case SocketOptions.SO_SNDBUF :
                setsockopt(fd.getFileDescriptor(), SocketOptions.SO_SNDBUF, arg);
                break;
            case SocketOptions.SO_TIMEOUT :
                this.timeout = ((Integer)arg).intValue();
                break;
            default :
                throw new SocketException("unsupported pipe socket option : " + String.valueOf(opt_name));
        }
    }

    /**
     * Mirrors setOption: SO_SNDBUF is queried natively, and SO_TIMEOUT returns the stored value,
     * which is 0 until set.
     */
    public Object getOption(int opt_name) throws SocketException {
        switch (opt_name) {
            case SocketOptions.SO_SNDBUF :
                return getsockopt(this.fd.getFileDescriptor(), SocketOptions.SO_SNDBUF);
            case SocketOptions.SO_TIMEOUT :
                return new Integer(timeout);
            default :
                throw new SocketException("unsupported pipe socket option : " + String.valueOf(opt_name));
        }
    }

    public int getFileDescriptor() {
        // Returns -1 after close(), because close() sets fd to null.
        if (this.fd == null)
            return -1;
        return this.fd.getFileDescriptor();
    }

    public void close() throws IOException {
        if (this.fd != null) {
            // If pipeClose throws, fd stays set. Otherwise the descriptor object is reset to -1
            // before it is dropped, and a second close() does nothing.
            pipeClose(fd.getFileDescriptor());
            // free fd
            fd.setFileDescriptor(-1);
            fd = null;
        }
    }

    /**
     * Package access to the SO_TIMEOUT value stored by setOption.
     */
    int getTimeout() {
        return timeout;
    }


    public java.lang.String toString() {
        return "unix(" + path + " " + this.fd + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
