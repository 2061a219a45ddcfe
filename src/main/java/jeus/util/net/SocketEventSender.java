package jeus.util.net;

import java.io.IOException;
import java.net.Socket;

/**
 * Stands in the active dispatcher for a listener that lives in another process: a connection for
 * its id is sent to that process through the buffer it registered with, under its key, and this
 * process's copy is closed.
 */
class SocketEventSender implements VirtualListener {
    private final JNBBuffer buffer;
    private final String id;
    private final int key;

    SocketEventSender(JNBBuffer buffer, String id, int key) {
        this.buffer = buffer;
        this.id = id;
        this.key = key;
    }

    public String getId() {
        return id;
    }

    JNBBuffer getRegisteredBuffer() {
        return buffer;
    }

    public void handleConnection(Socket socket) throws IOException {
        try {
            buffer.sendSocketChannel(socket.getChannel(), key);
        } finally {
            socket.close();
        }
    }
}
