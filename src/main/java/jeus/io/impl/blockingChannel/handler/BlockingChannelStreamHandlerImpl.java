/*
 * Writes outgoing ByteBuffers directly to the socket's channel, and leaves the rest of the
 * handler's work to the blocking stream handler parent. setSocket captures the channel before it
 * delegates. The channel then serves as the write lock, so writeInternal's synchronized block and
 * any caller using getWriteLock serialize on the same object.
 */
package jeus.io.impl.blockingChannel.handler;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.impl.blocking.handler.BlockingStreamHandlerImpl14;
import jeus.io.impl.nio.util.ByteBufferCreator;
import jeus.util.concurrent50.concurrent.Executor;

public class BlockingChannelStreamHandlerImpl extends BlockingStreamHandlerImpl14 {
	private SocketChannel channel;

	
	public BlockingChannelStreamHandlerImpl(StreamContentReceiver myObjectReceiver, StreamContentHandlerCreator creator, Executor executor) {
		super(myObjectReceiver, creator, executor);
	}
	
	@Override
	public void setSocket(Socket socket) throws IOException {
		// Socket.getChannel() returns null unless the socket was created from a channel, and
		// writeInternal and getWriteLock rely on this field.
		channel = socket.getChannel();
		super.setSocket(socket);
	}

	@Override
	protected int getSelectorType() {
		return 3;
	}
	
	@Override
	public boolean writeInternal(Object[] buffer) throws IOException {
		ByteBuffer buffers[] = (ByteBuffer[]) buffer;
		ByteBuffer lastBuffer = buffers[buffers.length-1];
		
		synchronized (channel) {
			// A single write may send only part of the data. The last buffer drains last, so its
			// hasRemaining covers all of them. For example, three 100-byte buffers with 150 bytes
			// accepted leave the last one full, and the gathering write is repeated.
			do {
				if (buffers.length == 1) {
					channel.write(lastBuffer);
				} else {
					channel.write(buffers);
				}
				lastWriteTime = System.currentTimeMillis();
			} while (lastBuffer.hasRemaining());
			
			// Buffers go back to ByteBufferCreator only after everything is written, still under
			// the channel lock.
			for (int i = 0; i < buffers.length; i++) {
				ByteBuffer byteBuffer = buffers[i];
				ByteBufferCreator.freeByteBuffer(byteBuffer);
			}
		}
		return true;
	}

	@Override
	public Object getWriteLock() {
		return channel;
	}
}
