package jeus.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.util.concurrent50.concurrent.ThreadPoolExecutor;

/**
 * A pool of at most size JeusThread workers, named prefix-1, prefix-2 and so on. initSize of them
 * start at once, and a worker idle for keepAliveTime ms ends; tasks beyond size wait in a queue.
 */
public class RefinedThreadPoolExecutor extends ThreadPoolExecutor {
    public RefinedThreadPoolExecutor(final String prefix, int initSize, int size, long keepAliveTime,
                                     final boolean isDaemon) {
        super(size, size, keepAliveTime, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), new ThreadFactory() {
            private final AtomicInteger sequence = new AtomicInteger();

            public Thread newThread(Runnable r) {
                Thread t = new JeusThread(r, prefix + "-", sequence.incrementAndGet());
                t.setDaemon(isDaemon);
                return t;
            }
        });
        if (keepAliveTime > 0) {
            allowCoreThreadTimeOut(true);
        }
        for (int i = 0; i < initSize && i < size; i++) {
            prestartCoreThread();
        }
    }

    protected void beforeExecute(Thread t, Runnable r) {
        ((JeusThread) t).beginRunnable(r);
    }

    protected void afterExecute(Runnable r, Throwable t) {
        ((JeusThread) Thread.currentThread()).endRunnable();
    }
}
