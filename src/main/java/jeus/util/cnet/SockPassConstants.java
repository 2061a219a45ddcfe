package jeus.util.cnet;

/**
 * The socket dispatcher's wire protocol. A packet is a 12-byte header (MAGIC, a one-byte opcode
 * and the body length as a big-endian int) followed by the body text. Opcodes: 97 registers a
 * transceiver for a process id, 98 registers "id:key", 99 unregisters an id, 100 asks for the
 * listener with the given id.
 */
public interface SockPassConstants {
    byte[] MAGIC = {'J', 'S', 'O', 'C', 'K', 'D', 'P'};

    /** The answer to opcode 97. */
    byte[] OP_SOCKTRANS_REG_OK_BYTES = {111};

    /** The answer to opcode 100 when no listener has the id. */
    byte[] SOCKPASS_DEST_NOT_FOUND_BYTES = {2};
}
