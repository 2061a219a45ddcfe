package jeus.util.net;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.SocketChannel;

/**
 * Hands one client connection to its virtual listener. Unless the listener only forwards the
 * connection to another process, the client is first told (byte 1) that it was accepted. A
 * failure closes the connection.
 */
class Dispatcher implements Runnable {
    private final VirtualListener listener;
    private final Socket socket;

    Dispatcher(VirtualListener listener, SocketChannel channel) {
        this(listener, channel.socket());
    }

    Dispatcher(VirtualListener listener, Socket socket) {
        this.listener = listener;
        this.socket = socket;
    }

    public void run() {
        try {
            if (!(listener instanceof SocketEventSender)) {
                OutputStream out = socket.getOutputStream();
                out.write(1);
                out.flush();
            }
            listener.handleConnection(socket);
        } catch (Throwable t) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }
}
