package jeus.util.concurrent50.concurrent;

/**
 * The server's executor type; the work is done by java.util.concurrent.
 */
public interface Executor extends java.util.concurrent.Executor {
}
