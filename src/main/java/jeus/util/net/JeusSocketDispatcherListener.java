package jeus.util.net;

/**
 * Hands a dispatcher's failure to JeusSocketDispatcher, which rebuilds the dispatcher.
 */
class JeusSocketDispatcherListener implements SocketDispatcherListener {
    public void failover(Throwable cause, SocketDispatcher dispatcher) {
        JeusSocketDispatcher.failover(cause, dispatcher);
    }
}
