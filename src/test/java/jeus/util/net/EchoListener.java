/*
 * Test listener that echoes every line back prefixed with its id, plus helpers to send one line
 * and read the answer and to find a free port.
 */
package jeus.util.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/** Test helper: a virtual listener that answers each line with "id:line". */
public class EchoListener implements VirtualListener {
    private final String id;

    public EchoListener(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void handleConnection(Socket socket) throws IOException {
        // The socket is closed once the peer stops sending and readLine returns null.
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            for (String line; (line = in.readLine()) != null; )
                out.println(id + ":" + line);
        }
    }

    /** Sends a line on a connection the dispatcher accepted and returns the answer. */
    public static String ask(Socket socket, String line) throws IOException {
        // Autoflush makes println send the line at once.
        new PrintWriter(socket.getOutputStream(), true).println(line);
        return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
    }

    public static int freePort() throws IOException {
        // Port 0 picks a free port, which is closed again before it is returned.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
