/*
 * Handles a connection request whose body is the id of a target listener. It looks the id up in
 * the receiver table and either writes a not-found reply or hands the socket to a Dispatcher for
 * that listener. The Dispatcher runs on the caller's thread when no executor is set, and the
 * JNBBuffer is destroyed in both cases.
 */
package jeus.util.net;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import jeus.util.concurrent50.concurrent.Executor;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Network;

class ConRequestHandler extends DispatcherRequestHandler {
	private JeusLogger logger = SocketDispatcher.logger;
	private Executor executor;
	private ReceiverTable receiverTable;
	
	ConRequestHandler(Executor executor, ReceiverTable recvTable, String dispatcherName){
		this.executor = executor;
		this.receiverTable = recvTable;
		this.dispatcherName = dispatcherName;
	}
	
	void handleRequest(JNBBuffer buf) throws IOException {
		String id = buf.getBodyString();
		VirtualListener virtualListener = (VirtualListener) receiverTable.get(id);
		SocketChannel soc = buf.getSocketChannel();

		if (virtualListener == null) {
			if (logger.isLoggable(JeusMessage_Network._1009_LEVEL)) {
				logger.log(JeusMessage_Network._1009_LEVEL, JeusMessage_Network._1009, new Object[]{dispatcherName, id});
			}
			try {
				// On a miss the reply is written first; the finally block then destroys the
				// buffer, which also closes the socket, even if the write throws.
				soc.write(ByteBuffer.wrap(SOCKPASS_DEST_NOT_FOUND_BYTES));
			} finally {
				buf.destroy();
			}
		} else {
			// Detaching the channel first keeps destroy from shutting down and closing the socket
			// that the Dispatcher now uses.
			buf.setSocketChannel(null);
			try {
				if (logger.isLoggable(JeusMessage_Network._1010_LEVEL)) {
					logger.log(JeusMessage_Network._1010_LEVEL, JeusMessage_Network._1010, new Object[]{dispatcherName, soc, virtualListener.getId()});
				}
				Dispatcher dispatcher = new Dispatcher(virtualListener, soc);
				if(executor == null) {
					dispatcher.run();
				} else {
					executor.execute(dispatcher);
				}
			} finally {
				buf.destroy();
			}
		}
	}
}
