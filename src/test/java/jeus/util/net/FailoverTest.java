package jeus.util.net;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Socket;

import org.junit.jupiter.api.Test;

/**
 * A second JVM (the example) runs the active dispatcher and this JVM joins it passively; when
 * that process dies, failover makes this JVM the active dispatcher and registers its listener again.
 */
class FailoverTest {
    @Test
    void passiveProcessTakesOverThePortWhenTheActiveOneDies() throws Exception {
        int port = EchoListener.freePort();
        Process child = PassiveProcessCase.startExample(port, "5", true);
        try {
            JeusSocketDispatcher.setListenPort(port);
            JeusSocketDispatcher.start(false);
            JeusSocketDispatcher.registerHandler(new EchoListener("6"));
            assertTrue(JeusSocketDispatcher.instance instanceof PassiveDispatcher);
        } finally {
            child.destroyForcibly();
            child.waitFor();
        }
        for (int i = 0; i < 50 && !(JeusSocketDispatcher.instance instanceof AbstractActiveDispatcher); i++)
            Thread.sleep(100);
        try (Socket s = SocketProxy.getConnection("localhost", port, 6, 5000)) {
            assertEquals("6:after", EchoListener.ask(s, "after"));
        }
    }
}
