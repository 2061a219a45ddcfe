package jeus.util.concurrent;

/**
 * An int shared between threads.
 */
public class SynchronizedInt {
    private int value;

    public SynchronizedInt(int initialValue) {
        value = initialValue;
    }

    /** Adds one and returns the new value. */
    public synchronized int increment() {
        return ++value;
    }
}
