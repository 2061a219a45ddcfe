package jeus.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import jeus.util.properties.JeusNetProperties;

/**
 * Socket utility class which handles connect.
 *
 * @see     java.net.Socket
 */
public class JeusSocket {

	/**
	 * Get a plain socket connection.
	 * <p><B>Note. This operation will block the caller until timeout.</B></p>
	 * @param host address of remote server.
	 * @param port port  of remote server.
	 * @param timeout blocking timeout, 0 means block forever.
	 * @throws UnknownHostException if the host is unknown.
	 * @throws IOException if I/O error.
	 * @throws InterruptedIOException if timeout.
	 * @see java.net.Socket#connect(java.net.SocketAddress, int)
	 */
	public static Socket getConnection(String host, int port, int timeout)
			throws UnknownHostException, IOException, InterruptedIOException {
		return getConnection(host, port, timeout, false, null);
	}

	/**
	 * Get a socket connection.
	 * <p><B>Note. This operation will block the caller until timeout.</B></p>
	 * @param host address of remote server.
	 * @param port port  of remote server.
	 * @param timeout blocking timeout, 0 means block forever.
	 * @param useSocketChannel whether to use SocketChannel or not.
	 * @param sslContext a secure socket protocol implementation which acts as a factory for secure socket factories or SSLEngine.
	 * @throws UnknownHostException if the host is unknown.
	 * @throws IOException if I/O error.
	 * @throws InterruptedIOException if timeout.
	 * @see java.net.Socket#connect(java.net.SocketAddress, int)
	 * @see javax.net.ssl.SSLContext
	 */
	public static Socket getConnection(String host, int port, int timeout, boolean useSocketChannel, SSLContext sslContext)
			throws UnknownHostException, IOException, InterruptedIOException {
		return getConnection(host, port, null, 0, timeout, useSocketChannel, sslContext);
	}

	/**
	 * Get a socket connection.
	 * <p><B>Note. This operation will block the caller until timeout.</B></p>
	 * @param host address of remote server.
	 * @param port port of remote server.
	 * @param localHost client address to bind.
	 * @param localPort client port to bind.
	 * @param timeout blocking timeout, 0 means block forever.
	 * @param useSocketChannel whether to use SocketChannel or not.
	 * @param sslContext a secure socket protocol implementation which acts as a factory for secure socket factories or SSLEngine.
	 * @throws UnknownHostException if the host is unknown.
	 * @throws IOException if I/O error.
	 * @throws InterruptedIOException if timeout.
	 * @see java.net.Socket#connect(java.net.SocketAddress, int)
	 * @see javax.net.ssl.SSLContext
	 */
	public static Socket getConnection(String host, int port, String localHost, int localPort, int timeout, boolean useSocketChannel, SSLContext sslContext)
			throws UnknownHostException, IOException, InterruptedIOException {
		// A null SSLContext means a plain socket.
		return getConnection(host, port, localHost, localPort, timeout, useSocketChannel, (sslContext!=null) ? sslContext.getSocketFactory() : null);
	}

	/**
	 * Get a socket connection.
	 * <p><B>Note. This operation will block the caller until timeout.</B></p>
	 * @param host address of remote server.
	 * @param port port of remote server.
	 * @param localHost client address to bind.
	 * @param localPort client port to bind.
	 * @param timeout blocking timeout, 0 means block forever.
	 * @param useSocketChannel whether to use SocketChannel or not.
	 * @param sslSocketFactory a secure socket factories.
	 * @throws UnknownHostException if the host is unknown.
	 * @throws IOException if I/O error.
	 * @throws InterruptedIOException if timeout.
	 * @see java.net.Socket#connect(java.net.SocketAddress, int)
	 * @see javax.net.ssl.SSLContext
	 */
	public static Socket getConnection(String host, int port, String localHost, int localPort, int timeout, boolean useSocketChannel, SSLSocketFactory sslSocketFactory)
			throws UnknownHostException, IOException, InterruptedIOException {

		// Socket.connect rejects a negative timeout, so it is clamped to 0, which blocks until the
		// connect succeeds or fails.
		if (timeout < 0) timeout = 0;

		Socket socket = null;

		try {
			// An SSL factory takes precedence: a channel-backed socket can't carry TLS, so the
			// socket is a plain SSL socket and the handshake below is done.
			if (sslSocketFactory != null) useSocketChannel = false;
			if (useSocketChannel) {
				SocketChannel socketChannel = SocketChannel.open();
				socket = socketChannel.socket();
			} else if (sslSocketFactory != null) {
				socket = sslSocketFactory.createSocket();
			} else {
				socket = new Socket();
			}

			// Binds only for a positive local port; with port 0 or less the local host is ignored
			// and the system picks the local address and port.
			if ((localHost != null) && (localPort > 0)) {
				socket.bind(new InetSocketAddress(localHost, localPort));
			} else if ((localHost == null) && (localPort > 0)) {
				socket.bind(new InetSocketAddress(localPort));
			}

			// Under this property the timeout is not applied and connect blocks without limit.
			if (JeusNetProperties.IBM_BUG_VERSION) {
				socket.connect(new InetSocketAddress(host, port));
			} else {
				socket.connect(new InetSocketAddress(host, port), timeout);
			}

			if (useSocketChannel) {
				// Leaves the channel in blocking mode for callers that use it directly.
				socket.getChannel().configureBlocking(true);
			}

			// initialize the connection
			if ((sslSocketFactory != null) && (!useSocketChannel)) {
				// Do initial handshaking.
				((SSLSocket)socket).startHandshake();
			}

			// An SSL socket has finished its handshake by now, so certificate or protocol failures
			// are raised inside this try and close the socket.
			return socket;
		} catch (InterruptedIOException iie) {
			destroySocket(socket);
			throw iie;
		} catch (IOException ioe) {
			destroySocket(socket);
			throw ioe;
		} catch (RuntimeException re) {
			destroySocket(socket);
			throw re;
		}
	}

	/**
	 * Each step is guarded separately so a failed shutdown, as on a never-connected socket, still
	 * reaches close; socket is null when creation itself failed.
	 */
	private static void destroySocket(Socket socket) {
		if (socket == null) return;
		try {
			socket.shutdownInput();
		} catch (IOException ex) {
		}
		try {
			socket.shutdownOutput();
		} catch (IOException ex) {
		}
		try {
			socket.close();
		} catch (IOException ex) {
		}
	}
}
