package jeus.util.net;

import java.io.IOException;

import jeus.util.cnet.SockPassConstants;

/**
 * Handles one kind of dispatcher packet, read into a JNBBuffer.
 */
abstract class DispatcherRequestHandler implements SockPassConstants {
    protected String dispatcherName;

    abstract void handleRequest(JNBBuffer buf) throws IOException;
}
