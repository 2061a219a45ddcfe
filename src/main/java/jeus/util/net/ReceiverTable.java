package jeus.util.net;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jeus.util.logging.JeusLogger;

/**
 * The virtual listeners registered with a dispatcher, by key.
 */
public abstract class ReceiverTable {
    protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.netutil");

    protected final Map receivers = new HashMap();
    protected final String dispatcherName;

    protected ReceiverTable(String dispatcherName) {
        this.dispatcherName = dispatcherName;
    }

    public abstract Object register(VirtualListener event) throws IOException;

    public abstract void unregister(VirtualListener event);

    /** Removes the listeners with these ids that came in through the closing buffer. */
    public abstract void unregister(Object[] keys, JNBBuffer buffer);

    public synchronized Object get(Object key) {
        return receivers.get(key);
    }

    public synchronized VirtualListener[] getVirtualListeners() {
        return (VirtualListener[]) receivers.values().toArray(new VirtualListener[receivers.size()]);
    }

    public synchronized void tableClear() {
        receivers.clear();
    }
}
