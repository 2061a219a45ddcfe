/*
 * Exercises the thread helpers: a pool that starts its initial threads at once and never runs more
 * tasks than its maximum, the rule for the default initial size, a creator that starts one named
 * thread per command, and the copying of the execution context into threads started later. Tasks
 * report through latches and concurrent collections because they run on pool threads, while the
 * asserts run on the test thread.
 */
package jeus.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import jeus.util.concurrent50.concurrent.Executor;
import jeus.util.concurrent50.concurrent.ThreadPoolExecutor;

class ThreadsTest {
    @Test
    void poolRunsTasksOnNamedThreadsWithinItsSize() throws Exception {
        // From the asserts: at most 2 threads run at once, 1 starts up front, threads are named
        // "worker-N" and are daemons.
        Executor pool = PooledExecutorFactory.createPooledExecutor("worker", 2, 1, 60000L, true);
        assertEquals(1, ((ThreadPoolExecutor) pool).getPoolSize(), "initial threads start at once");
        Set<String> names = ConcurrentHashMap.newKeySet();
        AtomicInteger running = new AtomicInteger(), most = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(6);
        for (int i = 0; i < 6; i++) {
            pool.execute(() -> {
                // Keeps the peak number of tasks running at the same time, so it can later be
                // checked against the pool maximum.
                most.accumulateAndGet(running.incrementAndGet(), Math::max);
                JeusThread self = (JeusThread) Thread.currentThread();
                // Each entry encodes name, daemon flag and whether the running task's class name
                // is empty; the set drops repeats, so only distinct threads remain.
                names.add(self.getName() + ":" + self.isDaemon() + ":" + self.getCurrentRunnableClassName().isEmpty());
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                running.decrementAndGet();
                done.countDown();
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(most.get() <= 2);
        // Six 50 ms tasks on a pool of two leave exactly two names, and "false" in each shows the
        // task class name was set while the task ran.
        assertEquals(Set.of("worker-1:true:false", "worker-2:true:false"), names);
        ((ThreadPoolExecutor) pool).shutdownNow();
    }

    @Test
    void defaultInitSizeIsATenthWithinOneAndTen() {
        // A tenth of the maximum, kept in 1..10: 5 gives 0.5, raised to 1; 50 gives 5; 300 gives
        // 30, capped at 10.
        assertEquals(1, PooledExecutorFactory.getDefaultInitSize(5));
        assertEquals(5, PooledExecutorFactory.getDefaultInitSize(50));
        assertEquals(10, PooledExecutorFactory.getDefaultInitSize(300));
    }

    @Test
    void threadCreatorStartsAThreadPerCommand() throws Exception {
        CommonExecutor creator = PooledExecutorFactory.createThreadCreator("once", false);
        String[] name = new String[1];
        CountDownLatch done = new CountDownLatch(1);
        creator.execute(() -> {
            // The name and the daemon flag are joined into one string, so "oncefalse" means a
            // thread named exactly "once" that is not a daemon.
            name[0] = Thread.currentThread().getName() + Thread.currentThread().isDaemon();
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("oncefalse", name[0]);
    }

    @Test
    void executionContextIsCopiedIntoChildThreads() throws Exception {
        ExecutionContext parent = ExecutionContext.getExecutionContext();
        parent.setName("ctx");
        parent.setAppName("app");
        parent.setWebContext("web");
        ExecutionContext[] seen = new ExecutionContext[1];
        // The child is created after the parent's values are set, so it sees the context as it was
        // at that point.
        Thread child = new Thread(() -> seen[0] = ExecutionContext.getExecutionContext());
        child.start();
        child.join();
        // The child gets its own copy with the name and app name, but the web context is not
        // carried over.
        assertNotSame(parent, seen[0]);
        assertEquals("ctx", seen[0].getName());
        assertEquals("app", seen[0].getAppName());
        assertNull(seen[0].getWebContext());
        // The environment name read on this thread is the app name set above.
        assertEquals("app", EnvironmentCall.getEnvName());
    }
}
