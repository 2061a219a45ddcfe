/*
 * This project's own class, compiled into java.base with --patch-module (see README): a Socket
 * whose impl reads and writes a descriptor that was passed from another process.
 */
package java.net;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import jdk.internal.access.SharedSecrets;

public abstract class AbstractJeusTransSocket extends Socket {

    protected AbstractJeusTransSocket() throws SocketException {
        super(new TransSocketImpl());
    }

    /**
     * The impl reports port as its local port until a descriptor is set.
     */
    protected AbstractJeusTransSocket(int port) throws SocketException {
        this();
        impl.localport = port;
    }

    /**
     * Shares the impl that getSocketImpl gives for the other socket, and counts as connected.
     */
    protected AbstractJeusTransSocket(Socket socket) {
        super();
        impl = getSocketImpl(socket);
        postAccept();
    }

    protected abstract SocketImpl getSocketImpl(Socket socket);

    /**
     * Its FileDescriptor starts invalid; the owner points it at a received descriptor, and the
     * streams then read and write through it.
     */
    static final class TransSocketImpl extends SocketImpl {
        private final HashMap options = new HashMap();
        private InputStream in;
        private OutputStream out;

        TransSocketImpl() {
            fd = new FileDescriptor();
        }

        protected void create(boolean stream) throws IOException {
        }

        protected void connect(String host, int port) throws IOException {
            throw new SocketException("a passed socket is already connected");
        }

        protected void connect(InetAddress address, int port) throws IOException {
            connect((String) null, port);
        }

        protected void connect(SocketAddress address, int timeout) throws IOException {
            connect((String) null, 0);
        }

        protected void bind(InetAddress host, int port) throws IOException {
            throw new SocketException("a passed socket is already bound");
        }

        protected void listen(int backlog) throws IOException {
            throw new SocketException("a passed socket cannot listen");
        }

        protected void accept(SocketImpl s) throws IOException {
            throw new SocketException("a passed socket cannot accept");
        }

        protected synchronized InputStream getInputStream() throws IOException {
            if (in == null)
                in = new FileInputStream(fd);
            return in;
        }

        protected synchronized OutputStream getOutputStream() throws IOException {
            if (out == null)
                out = new FileOutputStream(fd);
            return out;
        }

        protected int available() throws IOException {
            return getInputStream().available();
        }

        protected void close() throws IOException {
            if (fd.valid())
                SharedSecrets.getJavaIOFileDescriptorAccess().close(fd);
        }

        protected void sendUrgentData(int data) throws IOException {
            throw new SocketException("urgent data is not supported");
        }

        /** Options are kept but not applied to the descriptor. */
        public void setOption(int optID, Object value) throws SocketException {
            options.put(optID, value);
        }

        public Object getOption(int optID) throws SocketException {
            return options.get(optID);
        }
    }
}
