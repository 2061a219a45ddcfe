/*
 * Reads framed messages from a socket channel one at a time. Each message is a fixed 12-byte
 * header, checked against SockPassConstants.MAGIC, that carries the opcode in byte 7 and the body
 * length from offset 8, followed by a body of that length. readData keeps its place in status
 * across calls, so the caller loops until it returns true, then reads getOpcode or getBodyString
 * and calls reset before the next message. The buffer also records the listener ids registered
 * over its connection and an optional JeusTransceiver for passing channels. destroy releases all
 * of this, and each live buffer stays in the static bufferList until then.
 */
package jeus.util.net;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import jeus.io.impl.nio.util.ByteBufferCreator;
import jeus.util.ByteUtil;
import jeus.util.cnet.SockPassConstants;
import jeus.util.properties.JeusNetProperties;

public final class JNBBuffer {

	private SocketChannel sc;
	private ByteBuffer header = ByteBufferCreator.allocateByteBuffer(true, 12, true);
	private ByteBuffer body = null;
	private byte[] hdrbuf = new byte[12];
	private byte[] bodybuf;
	private int opcode;

	private JeusTransceiver strans;
	private boolean destroyed;
	/**
	 * Listener ids as Strings, kept free of duplicates by addId.
	 */
	private Vector id;

	private static final int READ_HEADER = 0;
	private static final int READ_BODY = 1;
	private int status = READ_HEADER;

	private PipeSocket psock;
	static Set bufferList = Collections.synchronizedSet(new HashSet());

	private final Object sendingSync = new Object();
	
	private final AbstractActiveDispatcher dispatcher;

	JNBBuffer(SocketChannel ch, AbstractActiveDispatcher dispatcher) {
		this.sc = ch;
		this.destroyed = false;
		this.id = new Vector();
		this.dispatcher = dispatcher;
		reset();
		bufferList.add(this);
	}

	/**
	 * Builds the transceiver only on the first call, from the decimal pid in the body. A
	 * non-numeric body throws IOException. With pipe support it uses a PipeSocket named "JPIPE_"
	 * plus the pid, so body "1234" gives "JPIPE_1234"; otherwise it uses this socket channel.
	 * Either way the OK reply goes out on the channel.
	 */
	synchronized void setTransceiver(boolean pipeSupported)
			throws IOException {
		if (this.strans == null) {
			String pids = getBodyString();
			int pid;
			try {
				pid = Integer.parseInt(pids);
			} catch (Exception e) {
				throw new IOException("invalid pid : " + pids);
			}
			if (pipeSupported) {
				this.psock = new PipeSocket("JPIPE_" + pids, true, true);
				this.strans = new JeusTransceiver(this.psock, pid);
			} else {
				this.strans = new JeusTransceiver(this.sc, pid);
			}

			ByteBuffer b = ByteBuffer.wrap(SockPassConstants.OP_SOCKTRANS_REG_OK_BYTES);
			this.sc.write(b);
		}
	}

	void sendSocketChannel(SocketChannel channel, int dstport)
			throws IOException {
		// sendingSync makes concurrent senders take turns on the one transceiver.
		synchronized (this.sendingSync) {
			if (this.strans == null) {
				throw new IOException("strans is null");
			}
			this.strans.sendChannel(channel, dstport);
		}
	}
	
	void addId(String i) {
		if (this.id.indexOf(i) == -1)
			this.id.add(i);
	}

	public Vector getId() {
		return this.id;
	}

	public void removeId(String i) {
		this.id.removeElement(i);
	}

	private void checkMagic(byte[] buf) throws IOException {
		// Only the first MAGIC.length bytes are compared; on a mismatch those bytes are shown as
		// text in the message.
		for (int i = 0; i < SockPassConstants.MAGIC.length; i++) {
			if (SockPassConstants.MAGIC[i] != buf[i])
				throw new IOException("<SocketDispatcher> magic mismatch : "
						+ new String(buf, 0, SockPassConstants.MAGIC.length));
		}
	}

	private int getBodyLength(byte[] buf) {
		return ByteUtil.convertToInt(buf, 8);
	}

	boolean readData() throws IOException {
		// A 30000 ms SO_TIMEOUT is set on each call and set back to 0 only once a whole message is
		// in.
		this.sc.socket().setSoTimeout(30000); 

		switch (this.status) {
		case READ_HEADER:
			int n = this.sc.read(this.header);
			if (n < 0)
				throw new EOFException("<JNBBuffer> EOF received while reading header.");
			// On a partial header read the ByteBuffer keeps its position, so the next call
			// continues where this one stopped.
			if (this.header.hasRemaining()) {
				return false;
			}
			this.header.flip();
			this.header.get(this.hdrbuf);
			this.header.rewind();
			checkMagic(this.hdrbuf);
			// The opcode is a signed byte, so header values above 127 come out negative.
			this.opcode = this.hdrbuf[7];
			int bodylen = getBodyLength(this.hdrbuf);
			// A negative length or one above MESSAGE_MAX_SIZ is rejected before any body buffer is
			// allocated.
			if (bodylen < 0 || bodylen > JeusNetProperties.MESSAGE_MAX_SIZ)
				throw new IOException("<JNBBuffer> invalid body length : "
						+ bodylen);

			this.body = ByteBufferCreator.allocateByteBuffer(true, bodylen, true);
			this.bodybuf = new byte[bodylen];
			this.status = READ_BODY;
		// No break above: control falls through, so header and body can complete in one call; a
		// zero-length body has nothing remaining and finishes at once.
		case READ_BODY:
			n = this.sc.read(this.body);
			if (n < 0)
				throw new EOFException("<JNBBuffer> EOF received while reading header.");
			if (this.body.hasRemaining()) {
				return false;
			}
			this.body.flip();
			this.body.get(this.bodybuf);
			ByteBufferCreator.freeByteBuffer(this.body);
			this.body = null;
			this.status = READ_HEADER;
			break;
		default:
			throw new RuntimeException();
		}

		this.sc.socket().setSoTimeout(0);
		return true;
	}

	/**
	 * status is left alone: a completed read has already set it back to READ_HEADER, and rewinding
	 * the header puts its position back to 0 for the next 12 bytes.
	 */
	void reset() {
		this.opcode = 0;
		if (this.header != null) {
			this.header.rewind();
		}
		this.body = null;
		this.bodybuf = null;
	}

	int getOpcode() {
		return this.opcode;
	}

	/**
	 * Decodes with the platform default charset; returns null before any body is read or after
	 * reset.
	 */
	String getBodyString() {
		if (this.bodybuf == null) {
			return null;
		}
		return new String(this.bodybuf);
	}

	void destroy() {
		// The destroyed flag makes repeat calls do nothing.
		if (this.destroyed)
			return;
		bufferList.remove(this);
		this.destroyed = true;
	
		ByteBufferCreator.freeByteBuffer(this.header);
		header = null;
		// sc is null once a handler has taken the channel, and then the socket is left open; each
		// close step swallows its own IOException so the later steps still run.
		if (this.sc != null) {
			Socket socket = this.sc.socket();
			try {
				socket.shutdownInput();
			} catch (IOException ex) {

			}
			try {
				socket.shutdownOutput();
			} catch (IOException ex) {

			}
			try {
				socket.close();
			} catch (IOException ex) {

			}
		}
		if (this.psock != null) {
			try {
				this.psock.close();
			} catch (IOException ex) {

			}
		}
		// Registered ids are removed through the owning dispatcher, which is passed this buffer,
		// and the local list is then cleared.
		if (this.id.size() > 0) {
			this.dispatcher.removeListenerById(this.id.toArray(), this);
			this.id.clear();
		}
	}

	public void setSocketChannel(SocketChannel socketChannel) {
		this.sc = socketChannel;
	}

	public SocketChannel getSocketChannel() {
		return this.sc;
	}
}
