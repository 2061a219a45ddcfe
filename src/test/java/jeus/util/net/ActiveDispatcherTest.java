/*
 * Starts one active socket dispatcher on a free port for the whole class and drives it with real
 * sockets: connecting to a registered id, refusing ids never or no longer registered, surviving an
 * unknown opcode or a bad registration on one connection, and finally failing over and shutting
 * down. All tests share the static dispatcher, so the one that replaces and destroys it must run
 * last.
 */
package jeus.util.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import jeus.util.cnet.DestinationNotFoundException;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.RecordingHandler;

/**
 * Order only matters for the failover test, which is given the highest order so the others still
 * find the dispatcher running.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ActiveDispatcherTest {
    static int port;

    @BeforeAll
    static void start() throws Exception {
        port = EchoListener.freePort();
        JeusSocketDispatcher.setListenPort(port);
        // "true" starts it as the active dispatcher, which owns the listen port.
        JeusSocketDispatcher.start(true);
        JeusSocketDispatcher.registerHandler(new EchoListener("1"));
    }

    @Test
    void connectionReachesTheRegisteredListener() throws Exception {
        assertTrue(JeusSocketDispatcher.instance instanceof ActiveDispatcher);
        // Asks the dispatcher for id 1 with a 5000 ms timeout, and the returned socket is handed
        // to that listener.
        try (Socket s = SocketProxy.getConnection("localhost", port, 1, 5000)) {
            assertEquals("1:hello", EchoListener.ask(s, "hello"));
        }
    }

    @Test
    void unknownAndUnregisteredIdsAreNotFound() throws Exception {
        assertThrows(DestinationNotFoundException.class, () -> SocketProxy.getConnection("localhost", port, 2, 5000));
        EchoListener three = new EchoListener("3");
        JeusSocketDispatcher.registerHandler(three);
        // Once registered, id 3 connects; after unregistering it is refused again.
        SocketProxy.getConnection("localhost", port, 3, 5000).close();
        JeusSocketDispatcher.unregisterHandler(three);
        assertThrows(DestinationNotFoundException.class, () -> SocketProxy.getConnection("localhost", port, 3, 5000));
    }

    @Test
    void unknownOpcodeIsLoggedAndTheConnectionGoesOn() throws Exception {
        RecordingHandler log = new RecordingHandler();
        JeusLogger.getLogger("jeus.netutil").addHandler(log);
        try (Socket s = new Socket("localhost", port)) {
            OutputStream out = s.getOutputStream();
            // Opcode 50 is not known; a connect request for id "1" follows on the same socket.
            out.write(jeus.util.cnet.SocketProxy.makePacket((byte) 50, "x"));
            out.write(jeus.util.cnet.SocketProxy.makePacket((byte) 100, "1"));
            InputStream in = s.getInputStream();
            // A byte in reply to the second packet shows the connection stayed open after the
            // unknown opcode.
            assertEquals(1, in.read());
        }
        // The opcode is logged in hex: 50 is 0x32.
        assertTrue(log.text.toString().contains("unknown request opcode : 0x32"), log.text.toString());
    }

    @Test
    void malformedRegistrationClosesOnlyItsConnection() throws Exception {
        SocketDispatcher before = JeusSocketDispatcher.instance;
        try (Socket s = new Socket("localhost", port)) {
            // Registration body "no-key" has no colon, so the server closes this socket and read
            // returns -1.
            s.getOutputStream().write(jeus.util.cnet.SocketProxy.makePacket((byte) 98, "no-key"));
            assertEquals(-1, s.getInputStream().read());
        }
        try (Socket s = SocketProxy.getConnection("localhost", port, 1, 5000)) {
            assertEquals("1:still", EchoListener.ask(s, "still"));
        }
        // The same instance still serves, so a bad client does not trigger failover.
        assertSame(before, JeusSocketDispatcher.instance);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void failoverRebuildsTheDispatcherAndDestroyStopsIt() throws Exception {
        SocketDispatcher old = JeusSocketDispatcher.instance;
        // Failover replaces the given instance with a new dispatcher that keeps serving the
        // registered listeners.
        JeusSocketDispatcher.failover(new IOException("test failure"), old);
        assertNotSame(old, JeusSocketDispatcher.instance);
        try (Socket s = SocketProxy.getConnection("localhost", port, 1, 5000)) {
            assertEquals("1:again", EchoListener.ask(s, "again"));
        }

        JeusSocketDispatcher.destroySocketDispatcher();
        assertNull(JeusSocketDispatcher.instance);
        // Gives the closing listen socket time before the port is expected to refuse.
        Thread.sleep(200);
        assertThrows(ConnectException.class, () -> new Socket("localhost", port));
    }
}
