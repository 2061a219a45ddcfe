package jeus.util.net;

import java.io.IOException;
import java.net.Socket;

/**
 * A receiver of the connections that clients open through SocketProxy.getConnection for its id.
 * The dispatcher has already told the client that its connection was accepted; the socket is the
 * listener's from then on.
 */
public interface VirtualListener {
    String getId();

    void handleConnection(Socket socket) throws IOException;
}
