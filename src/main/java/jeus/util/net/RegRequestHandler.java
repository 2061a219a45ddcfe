/*
 * Registers a virtual listener from a request whose body is an "id:port" string. The body is split
 * at the first colon and the port is parsed. The id is then recorded on the buffer, and a
 * SocketEventSender for that buffer, id and port is added to the receiver table.
 */
package jeus.util.net;

import java.io.IOException;

/**
 * DispatcherRequestHandler for Virtual Listener register.
 *
 * @see JeusNetUtil
 * @see SocketDispatcher
 */
class RegRequestHandler extends DispatcherRequestHandler {
	
    private ReceiverTable receiverTable;
    
    RegRequestHandler(ReceiverTable receiverTable, 
                      String dispatcherName) {
        this.receiverTable = receiverTable;
    }
    
    void handleRequest(JNBBuffer jnbBuffer) throws IOException {
        String eidStr = jnbBuffer.getBodyString();
        int colonIndex = eidStr.indexOf(":");
        // The colon must exist and must not come first, so the id is never empty. For example,
        // "web1:9736" gives id "web1" and port 9736, while ":9736" and "web1" are rejected.
        if (colonIndex <= 0) {
            throw new IOException("<ActiveDispatcher> invalid " +
                                  "virtual listener id : " + eidStr);
        }
        String id = eidStr.substring(0, colonIndex);
        int port;
        try {
            String portString = eidStr.substring(colonIndex + 1, eidStr.length());
            port = Integer.parseInt(portString);
        } catch (Exception e) {
            throw new IOException("<ActiveDispatcher>" +
                                  " invalid virtual listener id : " + eidStr);
        }
        jnbBuffer.addId(id);
        VirtualListener virtualListener =
                new SocketEventSender(jnbBuffer, id, port);
        receiverTable.register(virtualListener);
    }
}
