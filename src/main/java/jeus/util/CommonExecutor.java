package jeus.util;

import jeus.util.concurrent50.concurrent.Executor;

/**
 * An executor that reports its thread counts and can be shut down.
 */
public interface CommonExecutor extends Executor {
    void shutdownNow(ShutdownHandler cmd);

    int getPoolSize();

    int getWorkingSize();

    int getWaitingCount();

    boolean isEmpty();

    int getActiveCount();
}
