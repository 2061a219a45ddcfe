package jeus.util;

/**
 * Told about the work an executor drops when it shuts down.
 */
public interface ShutdownHandler {
}
