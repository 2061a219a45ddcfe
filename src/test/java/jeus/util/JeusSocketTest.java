/*
 * Tests JeusSocket.getConnection against local servers: a plain socket, one with a channel bound
 * to a chosen local port, a refused port, and TLS sockets with and without a channel.
 */
package jeus.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JeusSocketTest {
    /** Accepts one connection and writes one byte on it. */
    private static Thread greetOnce(ServerSocket server) {
        // After writing the byte the server waits for a read, which ends when the client closes,
        // so the server side stays open while the client reads.
        Thread t = new Thread(() -> {
            try (Socket s = server.accept()) {
                s.getOutputStream().write(7);
                s.getInputStream().read();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        t.start();
        return t;
    }

    @Test
    void plainAndChannelSocketsConnectAndBindLocally() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            greetOnce(server);
            try (Socket s = JeusSocket.getConnection("127.0.0.1", server.getLocalPort(), 5000)) {
                // The three-argument form gives a socket with no channel.
                assertNull(s.getChannel());
                assertEquals(7, s.getInputStream().read());
            }
            greetOnce(server);
            int localPort;
            // Opening and closing a server socket on port 0 finds a free port to use as the
            // client's local port.
            try (ServerSocket probe = new ServerSocket(0)) {
                localPort = probe.getLocalPort();
            }
            // true asks for a channel; the socket must still be in blocking mode and be bound to
            // the chosen local port.
            try (Socket s = JeusSocket.getConnection("127.0.0.1", server.getLocalPort(), "127.0.0.1", localPort, 5000, true, (SSLContext) null)) {
                assertNotNull(s.getChannel());
                assertTrue(s.getChannel().isBlocking());
                assertEquals(localPort, s.getLocalPort());
                assertEquals(7, s.getInputStream().read());
            }
            // The port is saved before the close, so the connection attempt below is refused.
            int closed = server.getLocalPort();
            server.close();
            assertThrows(ConnectException.class, () -> JeusSocket.getConnection("127.0.0.1", closed, 1000));
        }
    }

    @Test
    void sslSocketsFinishTheHandshake(@TempDir Path dir) throws Exception {
        File store = dir.resolve("test.p12").toFile();
        // keytool makes a self-signed RSA key pair in a PKCS12 store, valid for two days; exit
        // code 0 means it worked.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "test",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "changeit", "-keypass", "changeit", "-validity", "2").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store is the trust store, so the client accepts the server's self-signed
        // certificate.
        tmf.init(ks);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            greetOnce(server);
            try (Socket s = JeusSocket.getConnection("127.0.0.1", server.getLocalPort(), 5000, false, context)) {
                // getSession finishes the handshake, so a cipher suite being set shows it
                // completed.
                assertNotNull(((SSLSocket) s).getSession().getCipherSuite());
                assertEquals(7, s.getInputStream().read());
            }
            // asking for a channel as well still gives a secured socket
            greetOnce(server);
            try (Socket s = JeusSocket.getConnection("127.0.0.1", server.getLocalPort(), 5000, true, context)) {
                assertNotNull(((SSLSocket) s).getSession().getCipherSuite());
                assertEquals(7, s.getInputStream().read());
            }
        }
    }
}
