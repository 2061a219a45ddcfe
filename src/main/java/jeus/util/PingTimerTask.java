/*
 * Pings idle connections and drops those that fail. run writes one shared ping packet to each
 * socket stream idle for over half the ping period, then waits for all replies in a second pass. A
 * failed write removes the stream from the connection manager, while a failed or wrong reply
 * destroys the stream.
 */
package jeus.util;

import java.io.IOException;

import jeus.net.Endpoint;
import jeus.net.NetworkControlPacket;
import jeus.net.SocketID;
import jeus.net.SocketStream;
import jeus.net.helper.MsgSync;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Network;
import jeus.util.properties.JeusNetProperties;
import jeus.util.scheduler.ScheduleTask;

public class PingTimerTask extends ScheduleTask {
	protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.net");
	
	private final Endpoint endpoint;
	private final SocketID mySocketID;
	private final NetworkControlPacket pingPacket;
	
	public PingTimerTask(Endpoint endpoint) {
		this.endpoint = endpoint;
		mySocketID = endpoint.getMySocketID();
		// Built once and reused for every write, stamped with this endpoint's socket ID.
		pingPacket = new NetworkControlPacket(5);
		pingPacket.setSocketID(mySocketID);
	}

	public void run() {
		SocketStream[] servers = endpoint.getConnectionManager().getSocketStreams();
		// Parallel to servers, so a failed wait at index i maps back to servers[i]; null slots
		// mark streams that were not pinged.
		MsgSync[] syncs = new MsgSync[servers.length];
	
		for (int i = 0; i < servers.length; i++) {
			SocketStream server = servers[i];
			
			if (server.getEndpoint().isIdleTime(JeusNetProperties.PING_PERIOD / 2L) == true) {
				try {
					MsgSync sync = new MsgSync(JeusNetProperties.PING_TIMEOUT);
					server.write(pingPacket, sync);
					syncs[i] = sync;
				} catch (IOException e) {
					if (logger.isLoggable(JeusMessage_Network._1000_LEVEL)) {
						logger.log(JeusMessage_Network._1000_LEVEL, JeusMessage_Network._1000, server.getSocketID(), e);
					}
					
					endpoint.getConnectionManager().remove(server);
				}
			}
		}
		
		// Every ping goes out before any wait starts, so the reply timeouts overlap rather than
		// add up.
		for (int i = 0; i < syncs.length; i++) {
			MsgSync sync = syncs[i];
			if (sync != null) {
				try {
					Object returnValue = sync.waitReply();
					// Any reply other than a control packet with code 6 goes to the same handler
					// as a failed wait.
					if (returnValue instanceof NetworkControlPacket == false || ((NetworkControlPacket) returnValue).getCode() != 6) {
						throw new IOException("did not received ping packet");
					}
				} catch (IOException e) {
					SocketStream server = servers[i];
					if (logger.isLoggable(JeusMessage_Network._1001_LEVEL)) {
						logger.log(JeusMessage_Network._1001_LEVEL, JeusMessage_Network._1001, server.getSocketID(), e);
					}
					server.destroy();
				}
			}
		}
	}
}
