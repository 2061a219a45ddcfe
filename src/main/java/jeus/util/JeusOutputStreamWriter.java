/*
 * Buffers characters in a StringBuffer and, once its length passes bufferSize, hands the full
 * buffer to writeBuffer, which encodes it with charsetName and writes the bytes to the wrapped
 * stream. Buffers are swapped under bufferChangeLock, while encoding and writing happen outside
 * that lock and are synchronized on the stream, so appending threads don't wait on I/O. flush and
 * close write out whatever is buffered, even below the limit.
 */
package jeus.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class JeusOutputStreamWriter extends Writer {
	private String charsetName;
	private static final int PADDING = 100;
	private int bufferSize;
	/**
	 * Volatile because checkFlush reads the buffer's length before it takes the lock.
	 */
	private volatile StringBuffer buffer;
	private final OutputStream output;
	private final Object bufferChangeLock = new Object();

	public JeusOutputStreamWriter(OutputStream out) {
		this(out, null, 0);
	}

	public JeusOutputStreamWriter(OutputStream out, int size) {
		this(out, null, size);
	}

	public JeusOutputStreamWriter(OutputStream out, String charsetName, int bufferSize) {
		super(out);
		output = out;

		if (charsetName == null) charsetName = JeusBootstrapPropertyValues.FILE_ENCODING;
		this.charsetName = charsetName;

		this.bufferSize = bufferSize;
		// The capacity adds PADDING, so a write that crosses bufferSize usually fits without the
		// buffer having to grow.
		buffer = new StringBuffer(bufferSize + PADDING);
	}

	public void flush() throws IOException {
		StringBuffer writeBuffer;
		synchronized(bufferChangeLock) {
			writeBuffer = buffer;
			buffer = new StringBuffer(bufferSize + PADDING);
		}
		writeBuffer(writeBuffer);
		output.flush();
	}

	// Appends take the lock too, so none goes to a buffer that flush or checkFlush has already taken.
	public void write(int c) throws IOException {
		synchronized (bufferChangeLock) {
			buffer.append((char)c);
		}
		checkFlush();
	}

	private void checkFlush() {
		// The unlocked test avoids locking in the common case, and the locked recheck lets only
		// one thread take a full buffer; with bufferSize 0, any non-empty buffer is written at
		// once.
		if (buffer.length() > bufferSize) {
			StringBuffer writeBuffer = null;
			synchronized (bufferChangeLock) {
				if (buffer.length() > bufferSize) {
					writeBuffer = buffer;
					buffer = new StringBuffer(bufferSize + PADDING);
				}
			}
			if (writeBuffer != null) writeBuffer(writeBuffer);
		}
	}

	private void writeBuffer(StringBuffer writeBuffer) {
		synchronized (output) {
			try {
				output.write(writeBuffer.toString().getBytes(charsetName));
			} catch (IOException e) {
				// Encoding or stream failures reach callers as an unchecked RuntimeException that
				// wraps the IOException.
				throw new RuntimeException(e);
			}
		}
	}

	public void write(char[] cbuf, int off, int len) throws IOException {
		synchronized (bufferChangeLock) {
			buffer.append(cbuf, off, len);
		}
		checkFlush();
	}

	public void write(char[] cbuf) throws IOException {
		synchronized (bufferChangeLock) {
			buffer.append(cbuf);
		}
		checkFlush();
	}

	public void write(String str, int off, int len) throws IOException {
		// String.substring will make new string.
		write(str.substring(off, off + len));
	}

	public void write(String str) throws IOException {
		// Only string writes take the direct path; char writes with bufferSize 0 still append, and
		// checkFlush then writes them immediately.
		if (bufferSize > 0) {
			synchronized (bufferChangeLock) {
				buffer.append(str);
			}
			checkFlush();
		} else {
			// Without a buffer size, write directly and skip runtime exceptions.
			synchronized (output) {
				try {
					output.write(str.getBytes(charsetName));
				} catch (RuntimeException ex) {
					System.out.println("skip runtime exception");
					ex.printStackTrace();
				}
			}
		}
	}

	public void close() throws IOException {
		// Text still held in the buffer is written first.
		flush();
		buffer = null;
		output.close();
	}
}
