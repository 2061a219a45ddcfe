/*
 * Presents a UNIX domain socket, reached through a file path, as a java.net.Socket so code written
 * for sockets can use it. Streams, close, timeouts and buffer sizes go to a PipeSocketImpl, while
 * TCP-only options are accepted and ignored and both address getters return the configured local
 * address. The port and local port are stored numbers, -1 when unset, and are never used to
 * connect.
 */
package jeus.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketOptions;

import jeus.util.properties.JeusNetPropertyValues;

public class PipeSocket extends Socket {

    private PipeSocketImpl impl;
    private String path;
    private int port;
    private int localport;

    public PipeSocket(String path) throws IOException {
        this(path, false, true);
    }

    /**
     * Shares the other socket's impl, so closing either one closes both; localport is not copied
     * and stays at 0.
     */
    protected PipeSocket(PipeSocket s) {
        this.impl = s.impl;
        this.path = s.path;
        this.port = s.port;
    }

    /**
     * With jeuspath the name is prefixed by jeusPipePath; with createImpl false the impl is built
     * but not connected, and connect() does that later.
     */
    public PipeSocket(String path, boolean jeuspath, boolean createImpl) throws IOException {
        if (jeuspath) {
            path = JeusNetUtil.jeusPipePath + path;
        }
        this.path = path;
        port = -1;
        localport = -1;
        createImpl(this.path, createImpl);
    }

    public PipeSocket(String path, int port) throws IOException {
        this.path = path;
        this.port = port;
        localport = -1;
        createImpl(this.path, true);
    }

    /**
     * Uses the port's decimal text as the pipe name, so port 9736 opens jeusPipePath plus "9736"
     * and getPort returns 9736.
     */
    public PipeSocket(int port, boolean createImpl) throws IOException {
        this("" + port, true, createImpl);
        this.port = port;
    }

    /**
     * Wraps an existing impl without connecting it; port keeps its default of 0 here.
     */
    public PipeSocket(String name, PipeSocketImpl impl) {
        this.localport = -1;
        this.path = name;
        this.impl = impl;
    }

    protected void createImpl(String path, boolean create) throws IOException {
        impl = new PipeSocketImpl(path);
        if (create) {
            impl.connect();
        }
    }

    public void connect() throws IOException {
        impl.connect();
    }

    protected PipeSocketImpl getImpl() {
        return impl;
    }

    public String getPath() {
        return path;
    }

    public InetAddress getInetAddress() {
        return JeusNetPropertyValues.getLocalInetAddress();
    }

    public InetAddress getLocalAddress() {
        return JeusNetPropertyValues.getLocalInetAddress();
    }

    public int getPort() {
        return port;
    }

    public int getLocalPort() {
        return localport;
    }

    public void setLocalPort(int port) {
        localport = port;
    }

    public InputStream getInputStream()
            throws IOException {
        return impl.getInputStream();
    }

    public OutputStream getOutputStream()
            throws IOException {
        return impl.getOutputStream();
    }

    /**
     * No-op, like setSoLinger and setKeepAlive; their getters return the fixed values false, -1
     * and false.
     */
    public void setTcpNoDelay(boolean on) {
    }

    public boolean getTcpNoDelay() {
        return false;
    }

    public void setSoLinger(boolean on, int timeout) {
    }

    public int getSoLinger() {
        return -1;
    }

    public synchronized void setSoTimeout(int timeout)
            throws SocketException {
        impl.setOption(SocketOptions.SO_TIMEOUT, new Integer(timeout));
    }

    public synchronized int getSoTimeout()
            throws SocketException {
        Object o = impl.getOption(SocketOptions.SO_TIMEOUT);
        // A null or non-Integer option value reads as 0.
        if (o instanceof Integer) {
            return ((Integer) o).intValue();
        } else {
            return 0;
        }
    }

    public synchronized void setSendBufferSize(int size) throws SocketException {
        // Sizes of 0 or less are rejected before reaching the impl, as in setReceiveBufferSize.
        if (size <= 0) {
            throw new IllegalArgumentException("invalid size : " + size);
        }
        impl.setOption(SocketOptions.SO_SNDBUF, new Integer(size));
    }

    public synchronized int getSendBufferSize() throws SocketException {
        int result = 0;
        Object o = impl.getOption(SocketOptions.SO_SNDBUF);
        if (o instanceof Integer) {
            result = ((Integer) o).intValue();
        }
        return result;
    }

    public synchronized void setReceiveBufferSize(int size) throws SocketException {
        if (size <= 0) {
            throw new IllegalArgumentException("invalid size : " + size);
        }
        impl.setOption(SocketOptions.SO_RCVBUF, new Integer(size));
    }

    public synchronized int getReceiveBufferSize() throws SocketException {
        int result = 0;
        Object o = impl.getOption(SocketOptions.SO_RCVBUF);
        if (o instanceof Integer) {
            result = ((Integer) o).intValue();
        }
        return result;
    }

    public boolean getKeepAlive() throws SocketException {
        return false;
    }

    public void setKeepAlive(boolean on) throws SocketException {
    }

    public synchronized void close()
            throws IOException {
        impl.close();
    }

    public int getfd() {
        if (impl == null) {
            throw new IllegalStateException("PipeSocket impl is null");
        }
        return impl.getFileDescriptor();
    }

    public String toString() {
        // Shows the port and the impl's descriptor, for example "unix(9736:12)" for port 9736 on
        // descriptor 12.
        return "unix(" + port + ":" + impl.getFileDescriptor() + ")";
    }

    /**
     * Computed once from PipeSocketImpl when the class loads.
     */
    public static boolean BIG_ENDIAN = PipeSocketImpl.isBigEndian();
}
