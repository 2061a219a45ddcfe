package jeus.util;

/**
 * Thrown when a node, container or engine name does not have the expected form.
 */
public class IllegalJeusSystemNameException extends Exception {
    public IllegalJeusSystemNameException(String message) {
        super(message);
    }
}
