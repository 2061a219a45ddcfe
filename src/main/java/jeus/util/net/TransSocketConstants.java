package jeus.util.net;

/**
 * Marks the classes that pass socket descriptors between processes.
 */
public interface TransSocketConstants {
}
