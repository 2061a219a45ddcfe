package jeus.util;

/**
 * An exception that carries a message number of the message catalogue and its parameters.
 */
public interface JeusLocalizedException {
    int getMessageNumber();

    Object[] getParameters();
}
