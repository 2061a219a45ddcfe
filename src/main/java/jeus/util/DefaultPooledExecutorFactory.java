/*
 * Builds daemon thread pools named by a thread prefix. The one-argument form goes straight to the
 * three-argument form with a minimum of 10 and an initial size of 1. The other forms derive an
 * initial size or a keep-alive time and pass them to createPooledExecutor. The four-argument form
 * is the one that constructs and configures the JeusRefinedPooledExecutor.
 */
package jeus.util;

import jeus.util.concurrent.LinkedQueue;
import jeus.util.properties.JeusNetProperties;

public class DefaultPooledExecutorFactory extends PooledExecutorFactory {
    public DefaultPooledExecutorFactory() {
    }

    public CommonExecutor createPooledExecutorInternal(String threadPrefix) {
        return createPooledExecutorInternal(threadPrefix, 10, 1);
    }

    protected CommonExecutor createPooledExecutorInternal(String threadPrefix, int minimumPoolSize) {
        // The initial size is a tenth of the minimum, limited to between 1 and 10 for non-negative
        // input: 250 gives 25, which becomes 10; 50 gives 5; 5 gives 0, which becomes 1.
        int initPoolSize = minimumPoolSize / 10;
        if (initPoolSize > 10) {
            initPoolSize = 10;
        } else if (initPoolSize == 0) {
            initPoolSize = 1;
        }

        return createPooledExecutor(threadPrefix, minimumPoolSize, initPoolSize);
    }

    protected CommonExecutor createPooledExecutorInternal(String threadPrefix, int minimumPoolSize, int initPoolSize) {
        // When no keep-alive time is given, it comes from
        // JeusNetProperties.THREAD_KEEP_ALIVE_TIME.
        return createPooledExecutor(threadPrefix, minimumPoolSize, initPoolSize, JeusNetProperties.THREAD_KEEP_ALIVE_TIME);
    }

    protected CommonExecutor createPooledExecutorInternal(String threadPrefix, int minimumPoolSize, int initPoolSize,
            long keepAliveTime) {
        JeusRefinedPooledExecutor commonExecutor;

        // Each executor gets its own new LinkedQueue, so pools built here never share a work
        // queue.
        commonExecutor = new JeusRefinedPooledExecutor(threadPrefix, new LinkedQueue());

        commonExecutor.setDaemon();
        commonExecutor.setInitPoolSize(initPoolSize);
        commonExecutor.setMinimumPoolSize(minimumPoolSize);
        commonExecutor.setKeepAliveTime(keepAliveTime);

        return commonExecutor;
    }
}
