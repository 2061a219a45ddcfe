/*
 * Tests the dispatcher's parts without a running dispatcher: packet framing and its length checks
 * in JNBBuffer over a loopback channel pair, client connect and reply timeouts, the "id:key"
 * registration body, and the rules of the active and passive receiver tables. Each test gets a
 * fresh server, client and accepted channel.
 */
package jeus.util.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import jeus.util.cnet.SocketProxy;

class DispatcherRulesTest {
    private ServerSocketChannel server;
    private SocketChannel client, accepted;

    @BeforeEach
    void connect() throws IOException {
        // Port 0 on loopback lets the system pick a free port.
        server = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        client = SocketChannel.open(server.getLocalAddress());
        accepted = server.accept();
    }

    @AfterEach
    void close() throws IOException {
        client.close();
        accepted.close();
        server.close();
    }

    /**
     * Sends a packet from the client and has JNBBuffer read it from the server side; true means a
     * full packet was read.
     */
    private JNBBuffer read(byte[] packet) throws IOException {
        client.write(ByteBuffer.wrap(packet));
        JNBBuffer buf = new JNBBuffer(accepted, null);
        assertTrue(buf.readData());
        return buf;
    }

    @Test
    void packetsAreFramedByMagicOpcodeAndLength() throws IOException {
        JNBBuffer buf = read(SocketProxy.makePacket((byte) 98, "svc:3"));
        assertEquals(98, buf.getOpcode());
        assertEquals("svc:3", buf.getBodyString());

        byte[] badMagic = SocketProxy.makePacket((byte) 100, "1");
        // Overwriting the first byte breaks the magic check.
        badMagic[0] = 'X';
        IOException e = assertThrows(IOException.class, () -> read(badMagic));
        assertTrue(e.getMessage().contains("magic mismatch"));
    }

    @Test
    @Timeout(10)
    void negativeOrOversizedBodyLengthIsRefused() {
        byte[] negative = SocketProxy.makePacket((byte) 100, "");
        // The body length is an int starting at byte 8; a 0xff top byte makes it negative.
        negative[8] = (byte) 0xff;
        IOException e = assertThrows(IOException.class, () -> read(negative));
        assertTrue(e.getMessage().contains("invalid body length"));
        // past jeus.net.msg.max (5,000,000 bytes by default)
        byte[] oversized = SocketProxy.makePacket((byte) 100, "");
        // With top byte 0x7f and the rest zero, the length is 0x7f000000 = 2130706432.
        oversized[8] = (byte) 0x7f;
        e = assertThrows(IOException.class, () -> read(oversized));
        assertTrue(e.getMessage().contains("invalid body length : 2130706432"), e.getMessage());
    }

    @Test
    void clientHonoursItsTimeoutsAndClosesTheSocketItGivesUp() throws Exception {
        // the server in connect() never answers: the reply wait ends and the connection is closed
        int port = ((InetSocketAddress) server.getLocalAddress()).getPort();
        // Connect timeout 5000 ms, reply wait 300 ms; the server accepts but never answers, so the
        // reply wait ends first.
        assertThrows(SocketTimeoutException.class, () -> jeus.util.net.SocketProxy.getConnection("localhost", port, 1, 5000, 300));
        try (Socket asked = server.accept().socket()) {
            asked.setSoTimeout(5000);
            // The client's request is 12 header bytes plus the one-byte body "1".
            asked.getInputStream().readNBytes(12 + 1);
            // End of stream shows the client closed the socket after giving up.
            assertEquals(-1, asked.getInputStream().read());
        }
        // a listener whose backlog is full: the connect wait ends
        try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket first = new Socket("127.0.0.1", full.getLocalPort());
             Socket second = new Socket("127.0.0.1", full.getLocalPort())) {
            // The outer limit stops the test if the connect does not time out by itself.
            assertTimeoutPreemptively(Duration.ofSeconds(10),
                    () -> assertThrows(SocketTimeoutException.class, () -> jeus.util.net.SocketProxy.getConnection("localhost", full.getLocalPort(), 1, 500)));
        }
    }

    @Test
    void registrationBodyIsIdColonKey() throws IOException {
        // "svc:3" registers id "svc" with key 3 as a sender bound to the buffer that carried it.
        ActiveReceiverTable table = new ActiveReceiverTable("<test>");
        RegRequestHandler handler = new RegRequestHandler(table, "<test>");
        JNBBuffer buf = read(SocketProxy.makePacket((byte) 98, "svc:3"));
        handler.handleRequest(buf);
        assertTrue(table.get("svc") instanceof SocketEventSender);
        assertSame(buf, ((SocketEventSender) table.get("svc")).getRegisteredBuffer());
        assertTrue(buf.getId().contains("svc"));

        // Empty id, non-numeric key and missing colon are each refused.
        assertThrows(IOException.class, () -> handler.handleRequest(read(SocketProxy.makePacket((byte) 98, ":3"))));
        assertThrows(IOException.class, () -> handler.handleRequest(read(SocketProxy.makePacket((byte) 98, "svc:x"))));
        assertThrows(IOException.class, () -> handler.handleRequest(read(SocketProxy.makePacket((byte) 98, "svc"))));
    }

    @Test
    void activeTableReplacesAndRemovesSendersOnlyThroughTheirBuffer() throws IOException {
        ActiveReceiverTable table = new ActiveReceiverTable("<test>");
        EchoListener first = new EchoListener("a"), second = new EchoListener("a");
        table.register(first);
        table.register(second);
        // A second listener with the same id replaces the first.
        assertSame(second, table.get("a"));

        // Two buffers with no channel only serve as distinct owners.
        JNBBuffer mine = new JNBBuffer(null, null), other = new JNBBuffer(null, null);
        table.register(new SocketEventSender(mine, "s", 1));
        // Asked by the wrong buffer, the table keeps sender "s", yet it removes listener "a",
        // which is bound to no buffer.
        table.unregister(new Object[] {"s", "a"}, other);
        assertNotNull(table.get("s"));
        assertNull(table.get("a"));
        table.unregister(new Object[] {"s"}, mine);
        assertNull(table.get("s"));
    }

    @Test
    void passiveTableHandsOutKeysAndRefusesDuplicates() throws IOException {
        PassiveReceiverTable table = new PassiveReceiverTable("<test>");
        EchoListener a = new EchoListener("a");
        // Keys are handed out from 1 upward.
        assertEquals(1, table.register(a));
        assertEquals(2, table.register(new EchoListener("b")));
        // A duplicate id is refused, not replaced.
        assertThrows(IOException.class, () -> table.register(new EchoListener("a")));
        assertSame(a, table.get(1));
        table.unregister(a);
        assertNull(table.get(1));
        // Unregistering "a" leaves only "b".
        assertEquals(1, table.getVirtualListeners().length);
    }
}
