/*
 * Answers a transceiver registration by setting the request buffer's transceiver flag to whether
 * pipe sockets are supported, a value fixed when the handler is built.
 */
package jeus.util.net;

import java.io.IOException;

/**
 * DispatcherRequestHandler for socket transceiver register.
 *
 * @see JeusNetUtil
 * @see SocketDispatcher
 */
class SockTransRegRequestHandler extends DispatcherRequestHandler {
	
    private boolean pipeSupported;
    
    SockTransRegRequestHandler(boolean pipeSupported,
                               String dispatcherName) {
        this.pipeSupported = pipeSupported;
        this.dispatcherName = dispatcherName;
    }
    
    void handleRequest(JNBBuffer jnbBuffer) throws IOException {
        jnbBuffer.setTransceiver(pipeSupported);
    }
}
