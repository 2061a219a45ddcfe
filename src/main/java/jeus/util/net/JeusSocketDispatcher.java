/*
 * Static front end that owns the one SocketDispatcher instance and the thread pool it runs on. The
 * setters for port, backlog, SSL and pool sizes change static fields that are read whenever the
 * pool or dispatcher is built, both at start and during failover. start does that building only on
 * its first call. In passive mode it tries a PassiveDispatcher and falls back to an active one on
 * a ConnectException. failover shuts down and replaces the pool and dispatcher under
 * dispatcherGlobalSynch, then re-registers the old dispatcher's listeners, skipping
 * SocketEventSender entries.
 */
package jeus.util.net;

import java.io.IOException;
import java.net.ConnectException;

import jeus.util.JeusRuntimeException;
import jeus.util.PooledExecutorFactory;
import jeus.util.cnet.SockPassConstants;
import jeus.util.concurrent50.concurrent.ThreadPoolExecutor;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Network;

public class JeusSocketDispatcher implements SockPassConstants {

	protected static final JeusLogger logger = (JeusLogger) JeusLogger
			.getLogger("jeus.netutil");

	protected static int listenport;

	protected static int backlog = 128;
	protected static boolean enableSSL;
	protected static int sslPort;

	private static final int MAX_POOL_SIZE = 10;
	private static final int MIN_POOL_SIZE = 1;

	private static int minPoolSize = MIN_POOL_SIZE;
	private static int maxPoolSize = MAX_POOL_SIZE;
	/**
	 * One hour in milliseconds: 3600 * 1000 = 3,600,000.
	 */
	private static long keepAliveTime = 3600 * 1000L;

	protected static ThreadPoolExecutor executor;
	public static SocketDispatcher instance;
	protected Thread thread;

	/**
	 * Checked before the lock so later calls skip it, and again inside the lock so two racing
	 * first callers cannot both initialize.
	 */
	private static boolean startCalled = false;

	protected static final Object dispatcherGlobalSynch = SocketDispatcher.dispatcherGlobalSynch;

	private static boolean useActiveDispatcher;

	public static void start(boolean useActiveDispatcher) throws IOException {
		if (startCalled)
			return;

		synchronized (dispatcherGlobalSynch) {
			if (startCalled)
				return;
			startCalled = true;

			JeusSocketDispatcher.useActiveDispatcher = useActiveDispatcher;

			initExecutor();

			initSocketDispatcher();
		}
	}

	private static void initSocketDispatcher() throws IOException {
		synchronized (dispatcherGlobalSynch) {
			instance = null;
			// Creation is retried for as long as an attempt leaves instance null.
			while (instance == null) {
				if (useActiveDispatcher) {
					instance = AbstractActiveDispatcher
							.createActiveDispatcher(executor, listenport,
									backlog, enableSSL, sslPort,
									new JeusSocketDispatcherListener());
				} else {
					try {
						instance = new PassiveDispatcher(executor, listenport,
								new JeusSocketDispatcherListener());
					} catch (ConnectException ex) {
						// fall back to an active dispatcher
						if (logger.isLoggable(JeusMessage_Network._1031_LEVEL))
							logger.log(JeusMessage_Network._1031_LEVEL, JeusMessage_Network._1031);

						instance = AbstractActiveDispatcher
								.createActiveDispatcher(executor, listenport,
										backlog, enableSSL, sslPort,
										new JeusSocketDispatcherListener());
					}
				}
			}
		}
	}

	public static void destroySocketDispatcher() {
		// Tested again under the lock so concurrent callers destroy the instance only once.
		if (instance != null) {
			synchronized (dispatcherGlobalSynch) {
				if (instance != null) {
					instance.destroy();
					instance = null;
				}
			}

			if (logger.isLoggable(JeusMessage_Network._1033_LEVEL))
				logger.log(JeusMessage_Network._1033_LEVEL, JeusMessage_Network._1033);
		}
	}

	private static void initExecutor() {
		// An existing executor is reused, so the pool settings apply only when none exists yet.
		if (executor == null) {
			executor = (ThreadPoolExecutor) PooledExecutorFactory
					.createPooledExecutor(
							"jeus.util.net.SocketDispatcher", maxPoolSize,
							minPoolSize, keepAliveTime);
		}
	}

	// Under the lock, so a call during failover waits for the new instance.
	public static void registerHandler(VirtualListener event)
			throws IOException {
		synchronized (dispatcherGlobalSynch) {
			instance.register(event);
		}
	}

	public static void unregisterHandler(VirtualListener event) {
		synchronized (dispatcherGlobalSynch) {
			instance.unregister(event);
		}
	}

	/**
	 * The order matters: the old pool is stopped with shutdownNow and replaced using maxPoolSize
	 * only; the listeners are taken from the old dispatcher before it is destroyed; then a new
	 * dispatcher is built and they are registered on it. If rebuilding fails, a
	 * JeusRuntimeException is thrown with instance left null and the listeners not re-registered.
	 */
	protected static void failover(Throwable cause, SocketDispatcher dispatcher) {
		if (logger.isLoggable(JeusMessage_Network._1027_LEVEL))
			logger.log(JeusMessage_Network._1027_LEVEL, JeusMessage_Network._1027, cause.getMessage());

		synchronized (dispatcherGlobalSynch) {
			if (executor != null) {
				executor.shutdownNow();
				executor = (ThreadPoolExecutor) PooledExecutorFactory
						.createPooledExecutor(
								"jeus.util.net.SocketDispatcher", maxPoolSize);
			}

			// Clearing instance first makes initSocketDispatcher's loop build a fresh dispatcher.
			instance = null;
			VirtualListener[] receiverEnum = dispatcher.getVirtualListenersAndClear();
			dispatcher.destroy();

			try {
				initSocketDispatcher();
			} catch (IOException e) {
				throw new JeusRuntimeException(e);
			}

			for (int i = 0; i < receiverEnum.length; i++) {
				VirtualListener e = receiverEnum[i];
				// SocketEventSender entries are dropped instead of being registered again.
				if (e instanceof SocketEventSender)
					continue;
				try {
					// registerHandler takes dispatcherGlobalSynch again, which works because Java
					// monitors are reentrant.
					registerHandler(e);
				} catch (IOException ioe) {

					if (logger.isLoggable(JeusMessage_Network._1028_LEVEL))
						logger.log(JeusMessage_Network._1028_LEVEL, JeusMessage_Network._1028, e.getId(), ioe);
				}
			}
		}
	}

	public static void setBacklog(int size) {
		backlog = size;
	}

	public static void setSSLPort(int port) {
		// Calling this turns SSL on; no method here turns it off again.
		enableSSL = true;
		sslPort = port;
	}

	public static void setPoolMin(int min) {
		minPoolSize = min;
	}

	public static void setPoolMax(int max) {
		maxPoolSize = max;
	}

	public static void setPoolPeriod(long period) {
		keepAliveTime = period;
	}

	public static void setListenPort(int containerBasePort) {
		listenport = containerBasePort;
	}
}
