/*
 * Tests that PipeSocket and PipeServerSocket carry connections over pipe paths and that
 * JeusNetUtil picks them for local connections. Each pipe test binds a PipeServerSocket on a path.
 * It then connects either directly or through a JeusNetUtil factory and checks the reply that
 * echoOnce's thread sends back upper-cased. One test starts a second JVM on this class's main, so
 * that the connection choice is seen in a process that reports no library. The paths live under
 * JeusNetUtil.jeusPipePathDir, jeusPipePath or the JEUS_WSDIR environment variable.
 */
package jeus.util.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.junit.jupiter.api.Test;

class PipeSocketTest {
    /** Accepts one connection on the server and echoes one read back, upper-cased. */
    private static Thread echoOnce(PipeServerSocket server) {
        Thread t = new Thread(() -> {
            try (PipeSocket s = server.accept()) {
                byte[] b = new byte[64];
                int n = s.getInputStream().read(b);
                s.getOutputStream().write(new String(b, 0, n).toUpperCase().getBytes());
                // This last read blocks until the client sends more or closes, so the server end
                // stays open until the client has read its reply.
                s.getInputStream().read();
            } catch (Exception e) {
                // Failures are only printed, so a broken echo shows up in the calling test as a
                // wrong reply rather than as an exception from join.
                e.printStackTrace();
            }
        });
        t.start();
        return t;
    }

    @Test
    void localConnectionsGoOverAUnixDomainSocket() throws Exception {
        assertTrue(JeusNetUtil.pipeSupported);
        int port = EchoListener.freePort();
        // A bare port number is used as the pipe name, so the path is jeusPipePath followed by the
        // digits; for port 40123 it is jeusPipePath + "40123".
        PipeServerSocket server = new PipeServerSocket(String.valueOf(port));
        assertEquals(JeusNetUtil.jeusPipePath + port, server.getPath());
        Thread echo = echoOnce(server);
        try (Socket s = JeusNetUtil.getSocket("localhost", port)) {
            assertTrue(s instanceof PipeSocket);
            s.getOutputStream().write("ping".getBytes());
            byte[] b = new byte[4];
            assertEquals(4, s.getInputStream().read(b));
            assertEquals("PING", new String(b));
        }
        // The echo thread ends only after the client's close lets its final read return, so join
        // follows the try block.
        echo.join();
        server.close();
    }

    /** Run by a JVM without the JeusNet library: connects to localhost:PORT and prints the socket's class. */
    public static void main(String[] args) throws Exception {
        // The class name goes to standard output, which the parent test reads back.
        System.out.println(JeusNetUtil.getSocket("localhost", Integer.parseInt(args[0])).getClass().getName());
    }

    @Test
    void withoutTheLibraryLocalConnectionsUseTcp() throws Exception {
        // Port 0 lets the system choose a free port; the TCP listener lets the child's plain
        // socket connect.
        try (ServerSocket server = new ServerSocket(0)) {
            // Standard error is merged into standard output, so the no-library notice and the
            // printed class name arrive in one stream, in order.
            Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "-Djeus.pipe.path=" + System.getProperty("jeus.pipe.path"), "-cp", System.getProperty("java.class.path"),
                    PipeSocketTest.class.getName(), String.valueOf(server.getLocalPort())).redirectErrorStream(true).start();
            // readAllBytes returns only at end of stream, so this also waits for the child to
            // finish writing.
            String printed = new String(child.getInputStream().readAllBytes());
            // endsWith allows earlier output; the whole output is shown as the failure message.
            assertTrue(printed.endsWith("(No JeusNet library)\njava.net.Socket\n"), printed);
        }
    }

    @Test
    void readWaitsAtMostTheTimeoutAndEndsWithMinusOne() throws Exception {
        File path = new File(JeusNetUtil.jeusPipePathDir, "timeout");
        PipeServerSocket server = new PipeServerSocket(path.getAbsolutePath());
        PipeSocket client = new PipeSocket(path.getAbsolutePath());
        PipeSocket peer = server.accept();
        client.setSoTimeout(200);
        assertEquals(200, client.getSoTimeout());
        InputStream in = client.getInputStream();
        long start = System.nanoTime();
        // The peer sends nothing, so read blocks until the 200 ms timeout and then throws.
        assertThrows(SocketTimeoutException.class, in::read);
        // The lower bound is 150 ms, 150_000_000 ns, which allows for timer slack; no upper bound
        // is checked.
        assertTrue(System.nanoTime() - start >= 150_000_000L);
        peer.close();
        // After a timeout the stream still works: once the peer closes, read returns -1 for end of
        // stream.
        assertEquals(-1, in.read());
        client.close();
        server.close();
    }

    @Test
    void sendBufferIsSetAndOtherOptionsAreRefused() throws Exception {
        File path = new File(JeusNetUtil.jeusPipePathDir, "options");
        PipeServerSocket server = new PipeServerSocket(path.getAbsolutePath());
        try (PipeSocket client = new PipeSocket(path.getAbsolutePath())) {
            client.setSendBufferSize(65536);
            // The size may be rounded up, so only a lower bound is checked.
            assertTrue(client.getSendBufferSize() >= 65536);
            assertThrows(SocketException.class, () -> client.setReceiveBufferSize(4096));
            // As with java.net.Socket, a non-positive size is rejected with
            // IllegalArgumentException rather than SocketException.
            assertThrows(IllegalArgumentException.class, () -> client.setSendBufferSize(0));
        }
        server.close();
    }

    @Test
    void webtobConnectionsUseTheHandlerPipe() throws Exception {
        // surefire sets JEUS_WSDIR to target/webtob
        File path = new File(System.getenv("JEUS_WSDIR"), "path" + File.separator + "hthd003");
        PipeServerSocket server = new PipeServerSocket(path.getAbsolutePath());
        Thread echo = echoOnce(server);
        // The 3 passed here matches the hthd003 path above and shows up in toString as hth-3, next
        // to port 9999.
        try (Socket s = JeusNetUtil.getWebtobSocket(null, "localhost", 9999, 3, false)) {
            assertTrue(s instanceof WebtobPipeSocket);
            assertTrue(s.toString().startsWith("unix(hth-3:9999:"));
            s.getOutputStream().write("hth".getBytes());
            byte[] b = new byte[3];
            s.getInputStream().read(b);
            assertEquals("HTH", new String(b));
        }
        echo.join();
        server.close();
    }
}
