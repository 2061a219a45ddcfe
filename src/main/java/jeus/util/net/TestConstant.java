package jeus.util.net;

/**
 * Marks the socket-passing test programs.
 */
public interface TestConstant {
}
