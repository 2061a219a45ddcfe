/*
 * SSL variant of the blocking channel input buffer. The inherited buffer is sized to the session's
 * application buffer size, and a separate sslInBuffer is sized to the packet buffer size. read()
 * delegates to SSLContentBufferWrapper.readSSL, which works through this object's accessors for
 * both buffers, the engine and the endpoint, and through readBuffer for raw channel reads.
 */
package jeus.io.impl.blockingChannel.util.ssl;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;

import jeus.io.impl.StreamHandlerImpl;
import jeus.io.impl.blockingChannel.util.BlockingChannelInputStreamBuffer;
import jeus.io.impl.nio.util.AdvancedByteBuffer;
import jeus.io.protocol.message.ssl.SSLContentBufferWrapper;
import jeus.io.protocol.message.ssl.SSLInputStreamBuffer;

public class SSLBlockingChannelInputStreamBuffer extends BlockingChannelInputStreamBuffer implements SSLInputStreamBuffer {

	private AdvancedByteBuffer sslInBuffer;
	private SSLEngine engine;

	public SSLBlockingChannelInputStreamBuffer(StreamHandlerImpl endpoint, SSLEngine engine) {
		super(endpoint, engine.getSession().getApplicationBufferSize());
		this.engine = engine;
		sslInBuffer = new AdvancedByteBuffer(engine.getSession().getPacketBufferSize());
	}

	public int read() throws IOException {
		return SSLContentBufferWrapper.readSSL(this);
	}

	public AdvancedByteBuffer getInBuffer() {
		// Returns the inherited advancedByteBuffer, which is a different buffer from sslInBuffer.
		return advancedByteBuffer;
	}

	public SSLEngine getEngine() {
		return engine;
	}

	public StreamHandlerImpl getEndpoint() {
		return endpoint;
	}

	@Override
	public AdvancedByteBuffer getSSLInBuffer() {
		return sslInBuffer;
	}
	
	/**
	 * Overridden only to make the inherited protected read public, so code outside the class
	 * hierarchy can call it through SSLInputStreamBuffer.
	 */
	public int readBuffer(ByteBuffer inBuffer) throws IOException {
		return super.readBuffer(inBuffer);
	}
}
