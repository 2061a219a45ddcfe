package jeus.util.cnet;

/**
 * Builds dispatcher packets.
 */
public class SocketProxy implements SockPassConstants {
    /**
     * MAGIC, the opcode, the body length (big-endian) and the body bytes.
     */
    public static byte[] makePacket(byte opcode, String body) {
        byte[] b = body.getBytes();
        byte[] packet = new byte[12 + b.length];
        System.arraycopy(MAGIC, 0, packet, 0, MAGIC.length);
        packet[7] = opcode;
        packet[8] = (byte) (b.length >>> 24);
        packet[9] = (byte) (b.length >>> 16);
        packet[10] = (byte) (b.length >>> 8);
        packet[11] = (byte) b.length;
        System.arraycopy(b, 0, packet, 12, b.length);
        return packet;
    }
}
