package jeus.util.net;

import java.io.IOException;
import java.net.Socket;

/**
 * On Windows, where there are no pipe sockets, the local connection to a web server handler.
 */
public class WinIPCSocket extends Socket {
    public WinIPCSocket(String host, int port) throws IOException {
        super(host, port);
    }
}
