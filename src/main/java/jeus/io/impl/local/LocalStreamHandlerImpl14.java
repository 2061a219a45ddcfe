/*
 * Extends the local handler pair with ByteBuffer dispatch and buffer creation. Object writes that
 * are ByteBuffers go to the ByteBuffer overloads, and anything else takes the parent's
 * serialize-and-deserialize path. The peer's listener is reached through getContentReceiver.
 */
package jeus.io.impl.local;

import java.io.IOException;
import java.nio.ByteBuffer;

import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.impl.IStreamHandler14;

public class LocalStreamHandlerImpl14 extends LocalStreamHandlerImpl implements IStreamHandler14 {

	public LocalStreamHandlerImpl14(StreamContentReceiver myObjectReceiver, StreamContentHandlerCreator creator, Object stream) {
		super(myObjectReceiver, creator, stream);
	}

	public boolean write(Object toBeWritten) throws IOException {
		// Without this check a ByteBuffer would be serialized as an object instead of having its
		// payload bytes delivered.
		if (toBeWritten instanceof ByteBuffer) {
			return write((ByteBuffer) toBeWritten);
		}
		return super.write(toBeWritten);
	}

	public boolean write(Object toBeWritten, byte[] header) throws IOException {
		if (toBeWritten instanceof ByteBuffer) {
			return write((ByteBuffer) toBeWritten, header);
		}
		return super.write(toBeWritten, header);
	}

	public boolean write(ByteBuffer toBeWritten) throws IOException {
		toBeWritten.flip();
		// skipping header
		toBeWritten.position(8);
		byte[] clone = new byte[toBeWritten.remaining()];
		toBeWritten.get(clone);
		opposite.getContentReceiver().receiveContent(clone, this, null);
		return true;
	}

	public boolean write(ByteBuffer toBeWritten, byte[] header)
			throws IOException {
		toBeWritten.flip();
		// skipping header
		int headerLen = 0;
		if(header != null) {
			headerLen = header.length;
		}
		// The skipped prefix depends on the header, unlike the fixed 8 in the parent. A 16-byte
		// header gives 28, and a null header gives 12.
		int reserved = headerLen + 4 + 8;

		toBeWritten.position(reserved);
		byte[] clone = new byte[toBeWritten.remaining()];
		toBeWritten.get(clone);

		byte[] headerClone = null;
		if(header != null) {
		// A null header is passed on as null rather than copied.
		headerClone = new byte[headerLen];
		System.arraycopy(header, 0, headerClone, 0, headerLen);
		}

		opposite.getContentReceiver().receiveContent(clone, this, headerClone);

		return true;
	}

	public ByteBuffer createByteBuffer(int size) {
		// Buffer allocation is left to the handler creator.
		return creator.createByteBuffer(size);
	}
}
