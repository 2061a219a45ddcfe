/*
 * Accepts TCP connections on a listen port through a blocking server channel and gives each
 * accepted connection its own task on a cached daemon thread pool. Each task loops: it reads one
 * framed message into a JNBBuffer, looks up a handler by the message's opcode and runs it, then
 * resets the buffer for the next message. initSocket must run before run(), because it creates the
 * pool and binds the channel that run(), getPort and getHostAddress use. The inherited running
 * flag stops both the accept loop and every per-connection loop, and accept errors while running
 * go to the listener's failover.
 */
package jeus.util.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import jeus.util.DaemonThreadFactory;
import jeus.util.concurrent50.concurrent.Executor;
import jeus.util.concurrent50.concurrent.Executors;
import jeus.util.message.JeusMessage_Network;

final class BlockingActiveDispatcher extends AbstractActiveDispatcher {
	private Executor requestHandlerPool;
	private ServerSocketChannel serverSocketChannel;

	BlockingActiveDispatcher(Executor executor, int listenport, int backlog,
			boolean enableSSL, int sslPort, SocketDispatcherListener listener)
			throws IOException {
		super(executor, listenport, backlog, enableSSL, sslPort, listener);
	}

	protected void initSocket() throws IOException {
		// A cached pool adds threads as needed, because each RequestHandler blocks on its own
		// socket for as long as the connection lives.
		this.requestHandlerPool = Executors
				.newCachedThreadPool(new DaemonThreadFactory(
						"BlockingActiveDispatcher", true));
		this.serverSocketChannel = ServerSocketChannel.open();
		this.serverSocketChannel.configureBlocking(true);
		ServerSocket serverSocket = this.serverSocketChannel.socket();
		InetSocketAddress localAddr = new InetSocketAddress(this.listenport);
		try {
			serverSocket.bind(localAddr, this.backlog);
		} catch (IOException ex) {
			// If bind fails, for example because the port is taken, the opened channel is closed
			// before the exception is rethrown, so the failed setup leaves no open channel behind.
			this.serverSocketChannel.close();
			throw ex;
		}
		if (logger.isLoggable(JeusMessage_Network._1005_LEVEL))
			logger.log(JeusMessage_Network._1005_LEVEL,
					JeusMessage_Network._1005,
					Integer.toString(this.listenport));
	}

	/**
	 * Closing the server channel makes a blocked accept() in run() throw; once running is false,
	 * the loop treats that as a stop rather than a failure.
	 */
	protected void destroyInternal() {
		try {
			this.serverSocketChannel.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void run() {
		while (this.running) {
			try {
				SocketChannel sc = this.serverSocketChannel.accept();
				// Blocking mode makes JNBBuffer reads wait for data instead of returning zero
				// bytes.
				sc.configureBlocking(true);
				// A connection accepted just as the dispatcher stops is not handed to the pool.
				if (!this.running)
					break;
				this.requestHandlerPool.execute(new RequestHandler(sc));
			} catch (IOException ioe) {
				// After shutdown the exception is the expected result of the closed channel, so
				// the loop ends quietly; while still running, the listener is asked to fail over.
				if (!this.running)
					break;
				ioe.printStackTrace();
				this.listener.failover(ioe, this);
			}
		}
	}

	public Executor getExecutor() {
		return null;
	}

	/**
	 * Serves one accepted connection until a read or a handler fails, a message with opcode 100 is
	 * handled, or the dispatcher stops.
	 */
	private class RequestHandler implements Runnable {
		private SocketChannel channel = null;
		boolean handler_running = true;
		public RequestHandler(SocketChannel sc) {
			this.channel = sc;
		}

		public void run() {
			JNBBuffer buf = new JNBBuffer(this.channel,
					BlockingActiveDispatcher.this);
			while ((this.handler_running) && (BlockingActiveDispatcher.this.running)) {
				boolean ready = false;
				try {
					// readData returns false until a whole header and body have arrived, so the
					// loop simply calls it again.
					ready = buf.readData();
				} catch (IOException ioe) {
					// The read failure is logged only when listener ids were registered over this
					// connection.
					if ((buf.getId().size() > 0) && (SocketDispatcher.logger.isLoggable(JeusMessage_Network._1008_LEVEL))) {
						SocketDispatcher.logger.log(JeusMessage_Network._1008_LEVEL,
								JeusMessage_Network._1008,
								buf.getSocketChannel(), ioe);
					}
					// destroy closes the socket and unregisters the buffer's ids from this
					// dispatcher.
					buf.destroy();
					this.handler_running = false;
				}
				// After a read failure ready is still false, so no handler runs on the destroyed
				// buffer.
				if (ready) {
					try {
						handleRequest(buf);
					} catch (IOException ioe) {
						if (SocketDispatcher.logger.isLoggable(JeusMessage_Network._1007_LEVEL))
							SocketDispatcher.logger.log(JeusMessage_Network._1007_LEVEL,
									JeusMessage_Network._1007, this.channel,
									ioe);
						buf.destroy();
						this.handler_running = false;
						try {
							this.channel.close();
						} catch (IOException ie) {
							ie.printStackTrace();
						}
					}
					// The channel is set back after each message because a handler such as
					// ConRequestHandler sets the buffer's channel to null when it passes the
					// connection on.
					buf.reset();
					buf.setSocketChannel(this.channel);
				}
			}
		}

		/**
		 * An opcode with no registered handler is logged in hex and skipped, and the connection
		 * stays open.
		 */
		private void handleRequest(JNBBuffer buf) throws IOException {
			int opcode = buf.getOpcode();
			DispatcherRequestHandler handler = BlockingActiveDispatcher.this.handlerFactory
					.getHandler(opcode);
			if (handler == null) {
				if (SocketDispatcher.logger.isLoggable(JeusMessage_Network._1006_LEVEL))
					SocketDispatcher.logger.log(JeusMessage_Network._1006_LEVEL,
							JeusMessage_Network._1006,
							Integer.toHexString(opcode));
				return;
			}
			handler.handleRequest(buf);
			// Opcode 100 ends this loop after its handler runs, without closing the channel here.
			if (opcode == 100)
				this.handler_running = false;
		}
	}

	public String getDispatcherName() {
		return "<BlockingActiveDispatcher>";
	}

	/**
	 * Called from JNBBuffer.destroy with the ids that buffer registered.
	 */
	void removeListenerById(Object[] id, JNBBuffer buffer) {
		this.receiverTable.unregister(id, buffer);
	}

	/**
	 * Reports the port the socket is actually bound to, which is what a caller sees when
	 * listenport is 0 and the system picks a port.
	 */
	public int getPort() {
		return this.serverSocketChannel.socket().getLocalPort();
	}

	public String getHostAddress() {
		return this.serverSocketChannel.socket().getInetAddress()
				.getHostAddress();
	}
}
