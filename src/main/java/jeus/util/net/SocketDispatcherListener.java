package jeus.util.net;

/**
 * Told when a dispatcher fails, so that a new one can take its place.
 */
public interface SocketDispatcherListener {
    void failover(Throwable cause, SocketDispatcher dispatcher);
}
