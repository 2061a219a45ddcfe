/*
 * In-process stream handler pair. Each instance delivers writes straight to the listener of its
 * opposite peer, with no socket in between. Byte writes copy their arrays, so the sender can reuse
 * its own. Object writes serialize with this side's contentWriter and deserialize with the peer's,
 * so the receiver gets a separate instance. Closing one side closes the peer, and
 * setLocalStreamHandler must link the pair before any write or close.
 */
package jeus.io.impl.local;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;

import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.impl.StreamHandlerImpl;
import jeus.util.message.JeusMessage_Network;

public class LocalStreamHandlerImpl extends StreamHandlerImpl {
	/**
	 * Null until setLocalStreamHandler is called; every write and close dereferences it.
	 */
	protected LocalStreamHandlerImpl opposite;

	public LocalStreamHandlerImpl(StreamContentReceiver myObjectReceiver, StreamContentHandlerCreator creator, Object stream) {
		super(myObjectReceiver, creator);
	}

	@Override
	protected int getSelectorType() {
		return 4;
	}

	@Override
	public boolean writeInternal(Object[] buffer) throws IOException {
		// Buffer-based writes are not supported here and fail with an unchecked exception.
		throw new RuntimeException();
	}

	@Override
	public boolean write(byte[] bytes) throws IOException {
		// The copy keeps later changes by the sender from reaching the receiver's array.
		byte[] clone = new byte[bytes.length];
		System.arraycopy(bytes, 0, clone, 0, bytes.length);

		opposite.listener.receiveContent(clone, this, null);
		lastWriteTime = System.currentTimeMillis();
		return true;
	}

	@Override
	public boolean write(byte[] bytes, byte[] header) throws IOException {
		byte[] clone = new byte[bytes.length];
		System.arraycopy(bytes, 0, clone, 0, bytes.length);

		byte[] headerClone = new byte[header.length];
		System.arraycopy(header, 0, headerClone, 0, header.length);

		opposite.listener.receiveContent(clone, this, headerClone);
		lastWriteTime = System.currentTimeMillis();
		return true;
	}

	@Override
	public boolean write(byte[] bytes, int offset, int length) throws IOException {
		// Only the slice is copied: offset 4 and length 10 give a 10-byte array holding bytes 4 to
		// 13.
		byte[] clone = new byte[length];
		System.arraycopy(bytes, offset, clone, 0, length);

		opposite.listener.receiveContent(clone, this, null);
		lastWriteTime = System.currentTimeMillis();
		return true;
	}

	@Override
	public boolean write(byte[] bytes, int offset, int length, byte[] header) throws IOException {
		byte[] clone = new byte[length];
		System.arraycopy(bytes, offset, clone, 0, length);

		byte[] headerClone = new byte[header.length];
		System.arraycopy(header, 0, headerClone, 0, header.length);

		opposite.listener.receiveContent(clone, this, headerClone);
		lastWriteTime = System.currentTimeMillis();
		return true;
	}

	@Override
	public void close(Exception ex) {
		// If the closed flag cannot be switched from false to true, this side is already closed.
		// Returning here also ends the mutual close with the peer.
		if (!closed.commit(false, true)) {
			return;
		}

		if (ex != null) {
			// A failure in the listener is logged and does not stop the peer and writer from being
			// closed.
			try {
				listener.receiveException(ex, this);
			} catch (Exception e) {
				if (logger.isLoggable(JeusMessage_Network._125_LEVEL)) {
					logger.log(JeusMessage_Network._125_LEVEL, JeusMessage_Network._125, listener, ex);
				}
			}
		}
		// The peer's close calls back into this method and stops at the flag check above.
		opposite.close(ex);
		contentWriter.close();
	}

	public boolean write(Object toBeWritten) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream os = contentWriter.makeOutputStream(baos);
		os.writeObject(toBeWritten);

		try {
			// Deserializing with the peer's contentWriter gives the receiver its own copy of the
			// object. A missing class surfaces as an IOException with the original as its cause.
			Object obj = opposite.contentWriter.makeInputStream(
					new ByteArrayInputStream(baos.toByteArray())).readObject();

			opposite.listener.receiveContent(obj, this, null);
		} catch (ClassNotFoundException e) {
			IOException ex = new IOException();
			ex.initCause(e);
			throw ex;
		}

		return true;
	}

	public boolean write(Object toBeWritten, byte[] header) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream os = contentWriter.makeOutputStream(baos);
		os.writeObject(toBeWritten);

		try {
			Object obj = opposite.contentWriter.makeInputStream(
					new ByteArrayInputStream(baos.toByteArray())).readObject();

			byte[] headerClone = new byte[header.length];
			System.arraycopy(header, 0, headerClone, 0, header.length);

			opposite.listener.receiveContent(obj, this, headerClone);
		} catch (ClassNotFoundException e) {
			IOException ex = new IOException();
			ex.initCause(e);
			throw ex;
		}
		return true;

	}

	public boolean write(ByteBuffer toBeWritten) throws IOException {
		// Flipping sets limit to the written end. The first 8 bytes are skipped, so a buffer
		// filled to 108 delivers a 100-byte array.
		toBeWritten.flip();
		// skipping header
		toBeWritten.position(8);
		byte[] clone = new byte[toBeWritten.remaining()];
		toBeWritten.get(clone);
		opposite.listener.receiveContent(clone, this, null);
		return true;
	}

	public boolean write(ByteBuffer toBeWritten, byte[] header) throws IOException {
		// Same as the single-argument form, and the header is copied separately.
		toBeWritten.flip();
		// skipping header
		toBeWritten.position(8);
		byte[] clone = new byte[toBeWritten.remaining()];
		toBeWritten.get(clone);

		byte[] headerClone = new byte[header.length];
		System.arraycopy(header, 0, headerClone, 0, header.length);

		opposite.listener.receiveContent(clone, this, headerClone);
		return true;
	}

	@Override
	public Object getWriteLock() {
		// Writers serialize on the handler object itself.
		return this;
	}

	public void setLocalStreamHandler(LocalStreamHandlerImpl endpoint) {
		this.opposite = endpoint;
	}

	public StreamContentReceiver getContentReceiver() {
		return listener;
	}
}
