/*
 * Builds thread executors through one replaceable factory instance. Each static
 * createPooledExecutor delegates to overridable instance methods that fill in defaults: daemon
 * threads, the configured keep-alive time, and an initial size derived from the maximum. They all
 * end in the five-argument method that constructs a RefinedThreadPoolExecutor.
 * setPooledExecutorFactory swaps the instance used by later calls, and createThreadCreator skips
 * pooling altogether.
 */
package jeus.util;

import jeus.util.concurrent50.concurrent.Executor;
import jeus.util.properties.JeusNetProperties;

public class PooledExecutorFactory {
	/**
	 * Shared by every static method and replaced only through setPooledExecutorFactory.
	 */
	private static PooledExecutorFactory executorFactory = new PooledExecutorFactory();
	
	public static Executor createPooledExecutor(String threadNamePrefix) {
		return executorFactory.createPooledExecutorInternal(threadNamePrefix);
	}
	
	public static Executor createPooledExecutor(String threadNamePrefix, int size, boolean isDaemon) {
		return executorFactory.createPooledExecutorInternal(threadNamePrefix, size, isDaemon);
	}
	
	public static Executor createPooledExecutor(String threadNamePrefix, int size) {
		return executorFactory.createPooledExecutorInternal(threadNamePrefix, size);
	}
	
	/**
	 * An int third argument selects this overload; only a long reaches the keep-alive variant
	 * further down.
	 */
	public static Executor createPooledExecutor(String threadNamePrefix, int size, int initNumOfThreads) {
		return executorFactory.createPooledExecutorInternal(threadNamePrefix, size, initNumOfThreads);
	}
	
	public static Executor createPooledExecutor(String threadNamePrefix, int size, int initNumOfThreads, long keepAliveTime) {
		return executorFactory.createPooledExecutorInternal(threadNamePrefix, size, initNumOfThreads, keepAliveTime, true);
	}
	
	public static Executor createPooledExecutor(String threadNamePrefix, int size, int initNumOfThreads, long keepAliveTime, boolean isDaemon) {
		return executorFactory.createPooledExecutorInternal(threadNamePrefix, size, initNumOfThreads, keepAliveTime, isDaemon);
	}
	
	public static void setPooledExecutorFactory(PooledExecutorFactory factory) {
		executorFactory = factory;
	}
	
	public PooledExecutorFactory() {}
	
	public Executor createPooledExecutorInternal(String threadNamePrefix) {
		// Defaults to a maximum of 10 threads with 1 started initially.
		return createPooledExecutorInternal(threadNamePrefix, 10, 1);
	}
	
	protected Executor createPooledExecutorInternal(String threadNamePrefix, int size) {
		int initSize = getDefaultInitSize(size);
		return createPooledExecutorInternal(threadNamePrefix, size, initSize, JeusNetProperties.THREAD_KEEP_ALIVE_TIME, true);
	}
	
	protected Executor createPooledExecutorInternal(String threadNamePrefix, int size, boolean isDaemon) {
		int initSize = getDefaultInitSize(size);
		return createPooledExecutorInternal(threadNamePrefix, size, initSize, JeusNetProperties.THREAD_KEEP_ALIVE_TIME, isDaemon);
	}
	
	protected Executor createPooledExecutorInternal(String threadNamePrefix, int size, int initSize) {
		return createPooledExecutorInternal(threadNamePrefix, size, initSize, JeusNetProperties.THREAD_KEEP_ALIVE_TIME, true);
	}
	
	protected Executor createPooledExecutorInternal(String threadNamePrefix, int size, int initSize, long keepAliveTime, boolean isDaemon) {
		// The executor takes the initial size before the maximum, the reverse of this method's
		// parameter order.
		return new RefinedThreadPoolExecutor(threadNamePrefix, initSize, size, keepAliveTime, isDaemon);
	}
	
	/**
	 * One tenth of the maximum, kept within 1 to 10: 5 gives 0 and becomes 1, 50 gives 5, and 250
	 * gives 25, which is capped at 10.
	 */
	public static int getDefaultInitSize(int size) {
		int initSize = size/10;
		if (initSize > 10) {
			initSize = 10;
		} else if (initSize == 0){
			initSize = 1;
		}
		return initSize;
	}
	
	public static Executor createPooledExecutor(String threadNamePrefix, int size, long keepalive) {
		return executorFactory.createPooledExecutorInternal(threadNamePrefix, size, getDefaultInitSize(size), keepalive, true);
	}
	
	/**
	 * No pool here: every execute starts a fresh thread with the given name and daemon flag. The
	 * counters always report 0, isEmpty reports false and shutdownNow does nothing.
	 */
	public static CommonExecutor createThreadCreator(final String name, final boolean isDaemon) {
		return new CommonExecutor() {
			public void shutdownNow(ShutdownHandler cmd) {
			}
			
			public int getPoolSize() {
				return 0;
			}
			
			public int getWorkingSize() {
				return 0;
			}
			
			public int getWaitingCount() {
				return 0;
			}
			
			public boolean isEmpty() {
				return false;
			}
			
			public int getActiveCount() {
				return 0;
			}
			
			public void execute(Runnable command) {
				Thread t = new Thread(command, name);
				t.setDaemon(isDaemon);
				t.start();
			}
		};
	}
}
