/*
 * Checks that setting jeus.dispatcher.blocking before start picks the blocking active dispatcher,
 * which serves several connections in turn and still refuses an unknown id.
 */
package jeus.util.net;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Socket;

import org.junit.jupiter.api.Test;

import jeus.util.cnet.DestinationNotFoundException;

class BlockingActiveDispatcherTest {
    @Test
    void blockingDispatcherIsChosenByTheProperty() throws Exception {
        // Must be set before start, where the dispatcher type is chosen.
        System.setProperty("jeus.dispatcher.blocking", "true");
        int port = EchoListener.freePort();
        JeusSocketDispatcher.setListenPort(port);
        JeusSocketDispatcher.start(true);
        JeusSocketDispatcher.registerHandler(new EchoListener("5"));

        assertTrue(JeusSocketDispatcher.instance instanceof BlockingActiveDispatcher);
        // Two connections in a row show the listener is served more than once.
        for (int i = 0; i < 2; i++) {
            try (Socket s = SocketProxy.getConnection("localhost", port, 5, 5000)) {
                assertEquals("5:blocking" + i, EchoListener.ask(s, "blocking" + i));
            }
        }
        assertThrows(DestinationNotFoundException.class, () -> SocketProxy.getConnection("localhost", port, 6, 5000));
    }
}
