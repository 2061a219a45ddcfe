/*
 * Gives each new thread the next number of a per-factory atomic counter, so threads made at the
 * same time get distinct names.
 */
package jeus.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named name-1, name-2 and so on, daemon as asked.
 */
public class DaemonThreadFactory implements ThreadFactory {
    private final String name;
    private final boolean daemon;
    private final AtomicInteger sequence = new AtomicInteger();

    public DaemonThreadFactory(String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    public Thread newThread(Runnable r) {
        // incrementAndGet returns the raised value, so the first thread is name-1, not name-0.
        Thread t = new Thread(r, name + "-" + sequence.incrementAndGet());
        t.setDaemon(daemon);
        return t;
    }
}
