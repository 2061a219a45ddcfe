/*
 * Wraps the standard thread pool so one object is both a java.util.concurrent pool and the
 * server's Executor type; RefinedThreadPoolExecutor and Executors.newCachedThreadPool build on it.
 */
package jeus.util.concurrent50.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * A java.util.concurrent thread pool under the server's executor type.
 */
public class ThreadPoolExecutor extends java.util.concurrent.ThreadPoolExecutor implements Executor {
    public ThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                              BlockingQueue workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }
}
