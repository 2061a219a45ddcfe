/*
 * Base class for dispatchers that run on a listen port and route requests to virtual listeners
 * held in a ReceiverTable. Subclasses supply the name, the run loop and destroy(), and they must
 * also assign the table. Register and unregister calls serialize on one static lock shared by
 * every dispatcher in the process.
 */
package jeus.util.net;

import java.io.IOException;

import jeus.util.cnet.SockPassConstants;
import jeus.util.concurrent50.concurrent.Executor;
import jeus.util.logging.JeusLogger;

/**
 * A server-side class providing network transmission utilities
 * for dispatching the requests to the right Virtual Listener.
 *
 * @see JeusNetUtil
 */
public abstract class SocketDispatcher
         implements Runnable, SockPassConstants {
    protected static final JeusLogger logger =
            (JeusLogger)JeusLogger.getLogger("jeus.netutil");
    protected int listenport;
    
    protected Executor executor;
    protected Thread thread;
    protected SocketDispatcherListener listener;
    
    /**
     * This constructor does not set it, so a subclass must assign it before register, unregister
     * or getVirtualListenersAndClear is called.
     */
    protected ReceiverTable receiverTable;
    
    /**
     * Static, so a table update in one dispatcher waits for any update in progress in another.
     */
    protected static final Object dispatcherGlobalSynch = new Object();
    
    protected SocketDispatcher(Executor executor, int listenport,
                               SocketDispatcherListener listener) {
        this.executor = executor;
        this.listenport = listenport;
        this.listener = listener;
    }
    
    protected abstract String getDispatcherName();
    
    /**
     * Takes the listener array first and then empties the table, so the caller gets every listener
     * registered before the clear.
     */
    VirtualListener[] getVirtualListenersAndClear() {
        VirtualListener[] virtualListeners =
            receiverTable.getVirtualListeners();
        receiverTable.tableClear();
        return virtualListeners;
    }
    
    public abstract void destroy();

    public void unregister(VirtualListener virtualListener) {
        synchronized (dispatcherGlobalSynch) {
            receiverTable.unregister(virtualListener);
        }
    }
    
    public Object register(VirtualListener virtualListener)
            throws IOException {
        synchronized (dispatcherGlobalSynch) {
            return receiverTable.register(virtualListener);
        }
    }

    // always returns 0
    public int getNextPort() {
        return 0;
    }
}
