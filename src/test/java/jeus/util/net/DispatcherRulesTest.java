package jeus.util.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jeus.util.cnet.SocketProxy;

class DispatcherRulesTest {
    private ServerSocketChannel server;
    private SocketChannel client, accepted;

    @BeforeEach
    void connect() throws IOException {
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
        badMagic[0] = 'X';
        IOException e = assertThrows(IOException.class, () -> read(badMagic));
        assertTrue(e.getMessage().contains("magic mismatch"));
    }

    @Test
    void negativeBodyLengthIsRefused() {
        byte[] negative = SocketProxy.makePacket((byte) 100, "");
        negative[8] = (byte) 0xff;
        IOException e = assertThrows(IOException.class, () -> read(negative));
        assertTrue(e.getMessage().contains("invalid body length"));
    }

    @Test
    void registrationBodyIsIdColonKey() throws IOException {
        ActiveReceiverTable table = new ActiveReceiverTable("<test>");
        RegRequestHandler handler = new RegRequestHandler(table, "<test>");
        JNBBuffer buf = read(SocketProxy.makePacket((byte) 98, "svc:3"));
        handler.handleRequest(buf);
        assertTrue(table.get("svc") instanceof SocketEventSender);
        assertSame(buf, ((SocketEventSender) table.get("svc")).getRegisteredBuffer());
        assertTrue(buf.getId().contains("svc"));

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
        assertSame(second, table.get("a"));

        JNBBuffer mine = new JNBBuffer(null, null), other = new JNBBuffer(null, null);
        table.register(new SocketEventSender(mine, "s", 1));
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
        assertEquals(1, table.register(a));
        assertEquals(2, table.register(new EchoListener("b")));
        assertThrows(IOException.class, () -> table.register(new EchoListener("a")));
        assertSame(a, table.get(1));
        table.unregister(a);
        assertNull(table.get(1));
        assertEquals(1, table.getVirtualListeners().length);
    }
}
