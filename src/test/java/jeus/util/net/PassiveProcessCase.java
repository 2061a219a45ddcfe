/*
 * Runs an active dispatcher here and starts a second JVM that joins as passive and registers id 2,
 * then checks that connections for id 2 reach that process while id 1 stays local, that a client
 * resetting at once does not stop the second process, and that id 2 is dropped after the process
 * ends. Subclasses pick the transport through pipe(), which is passed to the child on its command
 * line.
 */
package jeus.util.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import jeus.util.cnet.DestinationNotFoundException;

/**
 * This JVM runs the active dispatcher; a second JVM runs the example, which becomes passive.
 * The subclasses choose the pipe or the TCP transport.
 */
abstract class PassiveProcessCase {
    /**
     * True for the pipe transport, false for TCP.
     */
    abstract boolean pipe();

    @Test
    void secondProcessReceivesTheConnectionsForItsIds() throws Exception {
        int port = EchoListener.freePort();
        JeusSocketDispatcher.setListenPort(port);
        JeusSocketDispatcher.start(true);
        JeusSocketDispatcher.registerHandler(new EchoListener("1"));

        Process child = startExample(port, "2", pipe());
        try {
            // a client that asks for id 2 and resets at once must not stop the second process
            try (Socket s = new Socket("localhost", port)) {
                // A connect request for id 2 is sent, and linger 0 makes the close a reset.
                s.getOutputStream().write(jeus.util.cnet.SocketProxy.makePacket((byte) 100, "2"));
                s.setSoLinger(true, 0);
            }
            try (Socket s = SocketProxy.getConnection("localhost", port, 2, 5000)) {
                s.setSoTimeout(10000);
                // The child's answer includes its pid, proving the connection reached the second
                // process.
                assertEquals("echo from 2 (pid " + child.pid() + "): hi", EchoListener.ask(s, "hi"));
            }
            try (Socket s = SocketProxy.getConnection("localhost", port, 1, 5000)) {
                assertEquals("1:local", EchoListener.ask(s, "local"));
            }
        } finally {
            child.destroy();
            child.waitFor();
        }
        // the dead process's ids are dropped
        for (int i = 0; i < 50 && isRegistered(port, 2); i++)
            Thread.sleep(100);
        // After the child exits and its ids are dropped, id 2 is refused.
        assertThrows(DestinationNotFoundException.class, () -> SocketProxy.getConnection("localhost", port, 2, 5000));
    }

    /** Starts the example's "serve PORT ID" in a second JVM and returns once its listener is up. */
    static Process startExample(int port, String id, boolean pipe) throws IOException {
        List<String> cmd = new ArrayList<>();
        // Uses the java binary of the running JVM.
        cmd.add(System.getProperty("java.home") + "/bin/java");
        // Passes this JVM's own arguments on to the child.
        cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        cmd.add("-Djeus.pipe.enable=" + pipe);
        cmd.add("-Djeus.pipe.path=" + System.getProperty("jeus.pipe.path"));
        cmd.add("-cp");
        // Relative paths resolve against the working directory.
        cmd.add(new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/example-classes").getAbsolutePath());
        cmd.addAll(List.of("DispatcherExample", "serve", String.valueOf(port), id));
        Process child = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream()));
        String line;
        // Echoes the child's output until the ready line; if the stream ends first, line is null
        // and the assert below fails.
        while ((line = out.readLine()) != null && !line.startsWith("listener " + id + " is up"))
            System.out.println("child: " + line);
        assertNotNull(line, "the second process did not start");
        return child;
    }

    /**
     * Only DestinationNotFoundException counts as unregistered; any other IOException is taken as
     * still registered, so the wait loop goes on.
     */
    private static boolean isRegistered(int port, int id) throws Exception {
        try {
            SocketProxy.getConnection("localhost", port, id, 5000).close();
            return true;
        } catch (DestinationNotFoundException e) {
            return false;
        } catch (java.io.IOException e) {
            return true;
        }
    }
}
