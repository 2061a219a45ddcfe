/*
 * Tests how client connections are handed from one side to another. The first test runs the
 * TestListener, TestHandler and TestClient programs in this JVM on one free port. It checks the
 * handler's replies both through TestClient and through frames written by hand. The second test
 * plays the active side against a PassiveDispatcher: it reads the dispatcher's registration
 * packets, then passes it accepted channels through a JeusTransceiver over a PipeSocket named
 * after this process. The last test checks that JeusTransceiver.receive fails once its transport
 * closes.
 */
package jeus.util.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import jeus.util.CUtility;
import jeus.util.PooledExecutorFactory;

class SocketPassingTest {
    /**
     * SocketChannel.open with an address connects in blocking mode, so the connection is already
     * queued and accept returns at once without another thread; the pair is {client, accepted
     * end}.
     */
    private static SocketChannel[] pair(ServerSocketChannel server) throws IOException {
        SocketChannel client = SocketChannel.open(server.getLocalAddress());
        return new SocketChannel[] {client, server.accept()};
    }

    @Test
    void testProgramsPassTheClientToTheHandler() throws Exception {
        int port = EchoListener.freePort();
        new TestListener(port).start();
        // The sleeps give the listener, then the handler, time to start listening; nothing else
        // waits for them to be ready.
        Thread.sleep(300);
        new TestHandler(port).start();
        Thread.sleep(300);
        TestClient client = new TestClient(port, "handler-" + CUtility.thisProcessPID);
        client.connect();

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The replies are checked through what the client prints, so System.out is swapped for a
        // buffer; the finally block restores it even if a request fails.
        System.setOut(new PrintStream(printed, true));
        try {
            client.doRequest("first");
            client.doRequest("second");
        } finally {
            System.setOut(out);
            client.close();
        }
        assertTrue(printed.toString().contains("SVRRPLY : first"), printed.toString());
        assertTrue(printed.toString().contains("SVRRPLY : second"), printed.toString());

        // a client gets a message with a two-byte character back whole; one whose connection the
        // handler ends (close request, opcode 4) sees the end
        try (Socket raw = new Socket("testhost.example", port)) {
            DataOutputStream request = new DataOutputStream(raw.getOutputStream());
            byte[] id = ("handler-" + CUtility.thisProcessPID).getBytes();
            // Each frame is six big-endian ints, the fourth being 12 plus the payload length and
            // the sixth the payload length, followed by the payload; for the 12-byte id
            // "handler-1234" the header ends 24, 1, 12.
            for (int i : new int[] {66595, 1, 0, 12 + id.length, 1, id.length})
                request.writeInt(i);
            request.write(id);
            // In UTF-8 the é takes two bytes, so msg.length is 11 for 10 characters, and every
            // length here counts bytes.
            byte[] msg = "two-byte é".getBytes();
            for (int i : new int[] {66595, 3, 0, 12 + msg.length, 1, msg.length})
                request.writeInt(i);
            request.write(msg);
            // A handler that never answers fails the test after 5 s instead of hanging it.
            raw.setSoTimeout(5000);
            DataInputStream reply = new DataInputStream(raw.getInputStream());
            assertEquals(66595, reply.readInt());
            // In the reply the fourth int is the bare message length, unlike the request's 12 plus
            // length; the third and fifth ints are read and ignored.
            assertEquals(5, reply.readInt());
            reply.readInt();
            assertEquals(msg.length, reply.readInt());
            reply.readInt();
            // readNBytes reads exactly msg.length bytes, so the two-byte character must come back
            // whole to match.
            assertEquals("two-byte é", new String(reply.readNBytes(msg.length)));
            // Five ints, with 12 as the fourth and no payload.
            for (int i : new int[] {66595, 4, 0, 12, 1})
                request.writeInt(i);
            assertEquals(-1, reply.read());
        }
    }

    @Test
    void passiveDispatcherServesKeysItRegisteredAndClosesOthers() throws Exception {
        try (ServerSocketChannel active = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
             ServerSocketChannel clients = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            int port = ((InetSocketAddress) active.getLocalAddress()).getPort();
            // The constructor runs on another thread so that this thread can accept its connection
            // and answer it while the constructor is still running.
            CompletableFuture<PassiveDispatcher> starting = CompletableFuture.supplyAsync(() -> {
                try {
                    return new PassiveDispatcher(PooledExecutorFactory.createPooledExecutor("passive", 2), port, (cause, d) -> {});
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            SocketChannel fromPassive = active.accept();
            ByteBuffer packet = ByteBuffer.allocate(64);
            // One read is taken as the whole first packet: byte 7 must be 97, and the bytes from
            // offset 12 up to what was read must be this process's PID in decimal.
            fromPassive.read(packet);
            assertEquals(97, packet.get(7));
            assertEquals(String.valueOf(CUtility.thisProcessPID), new String(packet.array(), 12, packet.position() - 12));
            // The pipe end named JPIPE_ plus the PID is created before the one-byte reply 111 is
            // written, and is later wrapped in the JeusTransceiver that passes channels.
            PipeSocket pipe = new PipeSocket("JPIPE_" + CUtility.thisProcessPID, true, true);
            fromPassive.write(ByteBuffer.wrap(new byte[] {111}));
            // If the constructor has not returned within 5 s of the reply, get throws
            // TimeoutException.
            PassiveDispatcher passive = starting.get(5, TimeUnit.SECONDS);

            passive.register(new EchoListener("e"));
            packet.clear();
            fromPassive.read(packet);
            // Registering listener "e" sends a further packet whose payload is "e:1"; key 1 is the
            // one sent with the connection that gets served below, while 999 is never registered.
            assertEquals("e:1", new String(packet.array(), 12, packet.position() - 12));

            JeusTransceiver toPassive = new JeusTransceiver(pipe, CUtility.thisProcessPID);
            SocketChannel[] known = pair(clients), unknown = pair(clients);
            toPassive.sendChannel(known[1], 1);
            toPassive.sendChannel(unknown[1], 999);
            // The local server ends are closed right after sending, and the reads below show that
            // the passed connection stays open anyway.
            known[1].close();
            unknown[1].close();

            Socket accepted = known[0].socket();
            accepted.setSoTimeout(5000);
            // A served connection first yields the byte 1 and then answers ask with the listener's
            // name as a prefix.
            assertEquals(1, accepted.getInputStream().read());
            assertEquals("e:passed", EchoListener.ask(accepted, "passed"));
            unknown[0].socket().setSoTimeout(5000);
            // Key 999 has no listener, so its connection is closed and the client reads end of
            // stream.
            assertEquals(-1, unknown[0].socket().getInputStream().read());
            // destroy closes the connection to the active dispatcher and ends the receive thread
            passive.destroy();
            fromPassive.socket().setSoTimeout(5000);
            assertEquals(-1, fromPassive.socket().getInputStream().read());
            passive.thread.join(5000);
            // join gives up after 5 s, so isAlive shows that the thread really ended rather than
            // that join timed out.
            assertFalse(passive.thread.isAlive());
            pipe.close();
        }
    }

    @Test
    void receiveThrowsWhenTheTransportCloses() throws Exception {
        try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            SocketChannel[] transport = pair(server);
            // The transceiver reads from the client end; the accepted end is closed next, before
            // receive is called.
            JeusTransceiver receiver = new JeusTransceiver(transport[0], -1);
            transport[1].close();
            IOException e = assertThrows(IOException.class, receiver::receive);
            // Receive reports the closed peer by throwing with this message rather than by
            // returning.
            assertEquals("socket closed", e.getMessage());
        }
    }
}
