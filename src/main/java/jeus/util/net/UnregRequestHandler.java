/*
 * Unregisters the virtual listener named by the request body. The id is looked up in the receiver
 * table. If it is found, the listener is removed from the table and the id is removed from the
 * buffer. Both outcomes are logged.
 */
package jeus.util.net;

import java.io.IOException;

import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Network;

/**
 * DispatcherRequestHandler for Virtual Listener unregister.
 *
 * @see JeusNetUtil
 * @see SocketDispatcher
 */
class UnregRequestHandler extends DispatcherRequestHandler {
    private ReceiverTable receiverTable;
    protected static final JeusLogger logger =
            (JeusLogger)JeusLogger.getLogger("jeus.netutil");


    UnregRequestHandler(ReceiverTable receiverTable, String dispatcherName) {
        this.dispatcherName = dispatcherName;
        this.receiverTable = receiverTable;
    }

    void handleRequest(JNBBuffer jnbBuffer) throws IOException {

        String id = jnbBuffer.getBodyString();
        VirtualListener virtualListener =
                (VirtualListener)receiverTable.get(id);
        // An unknown id is not an error: it is only logged with the dispatcher name, and nothing
        // changes.
        if (virtualListener == null) {
            if (logger.isLoggable(JeusMessage_Network._1025_LEVEL)) {
                logger.log(JeusMessage_Network._1025_LEVEL,
                        JeusMessage_Network._1025, new Object[]{dispatcherName, id});
            }
        } else {
            // Removes both the table entry and the id that registration added to the buffer with
            // addId.
            receiverTable.unregister(virtualListener);
            jnbBuffer.removeId(id);
            if (logger.isLoggable(JeusMessage_Network._1026_LEVEL)) {
                logger.log(JeusMessage_Network._1026_LEVEL,
                        JeusMessage_Network._1026, new Object[]{dispatcherName, id});
            }
        }
    }
}
