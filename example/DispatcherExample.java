import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import jeus.util.cnet.DestinationNotFoundException;
import jeus.util.net.JeusSocketDispatcher;
import jeus.util.net.SocketProxy;
import jeus.util.net.VirtualListener;

/**
 * The socket dispatcher's example.
 *
 * serve PORT ID: joins the dispatcher on PORT (the first process to do so runs it, later ones pass
 * their connections through it) and echoes each line sent to the listener ID.
 * client HOST PORT ID LINE: connects to the listener ID through the dispatcher, sends LINE and
 * prints the echo.
 */
public class DispatcherExample {
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && args[0].equals("serve")) {
            JeusSocketDispatcher.setListenPort(Integer.parseInt(args[1]));
            JeusSocketDispatcher.start(false);
            JeusSocketDispatcher.registerHandler(new EchoListener(args[2]));
            System.out.println("listener " + args[2] + " is up on port " + args[1]);
            Thread.currentThread().join();
        } else if (args.length == 5 && args[0].equals("client")) {
            try (Socket socket = SocketProxy.getConnection(args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]), 5000)) {
                new PrintWriter(socket.getOutputStream(), true).println(args[4]);
                System.out.println(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
            } catch (DestinationNotFoundException e) {
                System.out.println("not found: " + e.getMessage());
                System.exit(1);
            }
        } else {
            System.out.println("usage: DispatcherExample serve PORT ID | client HOST PORT ID LINE");
            System.exit(2);
        }
    }

    static class EchoListener implements VirtualListener {
        private final String id;

        EchoListener(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public void handleConnection(Socket socket) throws java.io.IOException {
            try (Socket s = socket) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                for (String line; (line = in.readLine()) != null; ) {
                    out.println("echo from " + id + " (pid " + ProcessHandle.current().pid() + "): " + line);
                }
            }
        }
    }
}
