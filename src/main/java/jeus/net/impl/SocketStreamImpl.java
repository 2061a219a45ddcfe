/*
 * Drives one socket connection's incoming messages and its close protocol. receiveContent sorts
 * each message by the int at the start of its header (request, reply or reply-request), as a
 * header-less message, or as a control packet. It then hands a MessageProcessor to the listener to
 * run as a delegated task. The processor passes requests to the listener, replies to the
 * ReplyListener registered under the header's sequence, and control packets to open, close and
 * ping handling. Closing is tracked in closeState under closeStateLock; destroy, a close packet or
 * an exception calls shutdown, which fails pending reply listeners, sends a close packet and
 * starts a closer thread that waits up to TIMEWAIT before closing the socket.
 */
package jeus.net.impl;

import java.io.IOException;
import java.net.Socket;
import java.util.Collection;
import java.util.Iterator;

import jeus.io.impl.StreamHandlerImpl;
import jeus.net.AcceptorConnectionListener;
import jeus.net.ConnectionListener;
import jeus.net.Endpoint;
import jeus.net.MessageHandler;
import jeus.net.NetworkControlPacket;
import jeus.net.NoListenID;
import jeus.net.ReplyListener;
import jeus.net.SocketID;
import jeus.net.SocketStream;
import jeus.util.ByteUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Network;
import jeus.util.properties.JeusNetProperties;

public class SocketStreamImpl extends SocketStream {
  protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.net");

  /**
   * Registry that accept and open-ack handling add this stream to and shutdown removes it from; it
   * also supplies the local listen socket ID given to the superclass.
   */
  protected ConnectionManager connectionManager;

  public SocketStreamImpl(Socket _socket, ConnectionManager connectionManager, ConnectionListener listener) {
    super(_socket, listener, connectionManager.getLocalListenSocketID());
    this.connectionManager = connectionManager;
  }

  // receiving user messages and control messages
  public void receiveContent(Object obj, StreamHandlerImpl reader, byte[] header) {
    if (logger.isLoggable(JeusMessage_Network._900_LEVEL)) {
      logger.log(JeusMessage_Network._900_LEVEL, JeusMessage_Network._900, this);
    }

    // Stays 0 when there is no header, which MessageProcessor.run treats as a one-way message
    // delivered straight to the listener.
    int messageType = 0;
    boolean isReplyMessage = false;
    if (header != null) {
      // Any value other than the three magic numbers throws here, before a processor is created.
      messageType = ByteUtil.convertToInt(header);
      String type;
      switch (messageType) {
      case 126311407: // request magic
        isReplyMessage = false;
        type = "REQEUST_MAGIC";
        break;
      // Both reply and reply-request set isReplyMessage, which is passed on to runDelegatedTask.
      case 126311422: // reply magic
        isReplyMessage = true;
        type = "REPLY_MAGIC";
        break;
      case 126311423: // reply-request magic
        isReplyMessage = true;
        type = "REPLY_REQEUST_MAGIC";
        break;
      default:
        throw new RuntimeException();
      }
      if (logger.isLoggable(JeusMessage_Network._901_LEVEL)) {
        logger.log(JeusMessage_Network._901_LEVEL, JeusMessage_Network._901, new Object[] { type, this });
      }
    }

    boolean isControlPacket;

    if (obj instanceof NetworkControlPacket) {
      isControlPacket = true;
      // -1 overrides any header value, so a control packet always goes to handleControlPacket in
      // run and never to request or reply handling.
      messageType = -1; // pseudo magic number
      if (logger.isLoggable(JeusMessage_Network._902_LEVEL)) {
        logger.log(JeusMessage_Network._902_LEVEL, JeusMessage_Network._902, this);
      }
    }
    else {
      isControlPacket = false;
      if (logger.isLoggable(JeusMessage_Network._903_LEVEL)) {
        logger.log(JeusMessage_Network._903_LEVEL, JeusMessage_Network._903, this);
      }
    }

    /*
     * the message is processed by a task delegated to the listener.
     */

    MessageProcessor processor = new MessageProcessor(obj, header, messageType);
    if (logger.isLoggable(JeusMessage_Network._904_LEVEL)) {
      logger.log(JeusMessage_Network._904_LEVEL, JeusMessage_Network._904, new Object[] { listener, this});
    }
    // How and where the processor runs is left to the listener; the two flags and the raw object
    // are handed over with it.
    listener.runDelegatedTask(processor, isControlPacket, isReplyMessage, obj);
  }

  /**
   * Carries one received message; run dispatches on the magic number captured at receive time and
   * reads sequence numbers from the header only when the case needs them.
   */
  public class MessageProcessor implements Runnable {
    private Object packet;
    private byte[] header;
    private int magicNumber;

    MessageProcessor(Object packet, byte[] header, int magicNumber) {
      this.packet = packet;
      this.header = header;
      this.magicNumber = magicNumber;
    }

    /**
     * Any exception from dispatch or from a handler ends in receiveException, which starts an
     * exception close of the whole stream unless closing has already begun.
     */
    public void run() {
      try {
        switch (magicNumber) {
        case 126311407: {
          // A request's own sequence becomes the sequence to reply to; no awaited reply is being
          // completed, hence the null key.
          int seq = getSequenceNumber();
          if (logger.isLoggable(JeusMessage_Network._926_LEVEL)) {
            logger.log(JeusMessage_Network._926_LEVEL, JeusMessage_Network._926, new Object[] { Integer.toString(seq), this });
          }
          callRequestHandler(listener, packet, null, new Integer(seq));
          break;
        }
        case 0: {
          if (logger.isLoggable(JeusMessage_Network._925_LEVEL)) {
            logger.log(JeusMessage_Network._925_LEVEL, JeusMessage_Network._925, this);
          }
          listener.receiveMessage(packet, SocketStreamImpl.this, null);
          break;
        }
        case 126311422: {
          int seq = getSequenceNumber();
          if (logger.isLoggable(JeusMessage_Network._927_LEVEL)) {
            logger.log(JeusMessage_Network._927_LEVEL, JeusMessage_Network._927, new Object[] { Integer.toString(seq), this });
          }

          // The reply's sequence is the key the waiting ReplyListener was registered under; a
          // reply with no matching listener is only logged and dropped.
          Integer key = new Integer(seq);
          ReplyListener replyListener = (ReplyListener) replyListenerTable.get(key);
          if (replyListener == null) {
            if (logger.isLoggable(JeusMessage_Network._928_LEVEL)) {
              logger.log(JeusMessage_Network._928_LEVEL, JeusMessage_Network._928, new Object[] { Integer.toString(seq), this, packet });
            }
          }
          else {
            // this call will notify the thread waiting for the specific
            // reply.
            replyListener.receiveMessage(packet, SocketStreamImpl.this, new Object[] { key, null });
          }
          break;
        }
        case 126311423: {
          int seq = getSequenceNumber();
          if (logger.isLoggable(JeusMessage_Network._929_LEVEL)) {
            logger.log(JeusMessage_Network._929_LEVEL, JeusMessage_Network._929, new Object[] { Integer.toString(seq), this });
          }

          // A reply that is also a request: offset 4 picks the listener waiting on this reply, and
          // offset 8 gives the new sequence that listener must answer.
          Integer key = new Integer(seq);
          ReplyListener replyListener = (ReplyListener) replyListenerTable.get(key);
          if (replyListener == null) {
            if (logger.isLoggable(JeusMessage_Network._928_LEVEL)) {
              logger.log(JeusMessage_Network._928_LEVEL, JeusMessage_Network._928, new Object[] { Integer.toString(seq), this, packet });
            }
          }
          else {
            // the sequence to reply to is stored at offset 8 of the header.
            seq = ByteUtil.convertToInt(header, 8);
            // Example: offset 4 = 12 and offset 8 = 30 means the listener waiting on 12 gets the
            // packet with args {12, 30}, and currentReplySequence is 30 while it runs.
            callRequestHandler(replyListener, packet, key, new Integer(seq));
          }
          break;
        }
        case -1: {
          if (logger.isLoggable(JeusMessage_Network._924_LEVEL)) {
            logger.log(JeusMessage_Network._924_LEVEL, JeusMessage_Network._924, this);
          }
          handleControlPacket((NetworkControlPacket) packet);
          break;
        }
        default: {
          if (logger.isLoggable(JeusMessage_Network._930_LEVEL)) {
            logger.log(JeusMessage_Network._930_LEVEL, JeusMessage_Network._930, new Object[] { Integer.toString(magicNumber), this });
          }
          throw new RuntimeException();
        }
        }
      }
      catch (Exception e) {
        if (logger.isLoggable(JeusMessage_Network._931_LEVEL)) {
          logger.log(JeusMessage_Network._931_LEVEL, JeusMessage_Network._931, this);
        }
        SocketStreamImpl.this.receiveException(e, null);
      }
    }

    /**
     * Reads the int at header offset 4; a negative value throws, which run turns into an exception
     * close of the stream.
     */
    private int getSequenceNumber() {
      if (logger.isLoggable(JeusMessage_Network._932_LEVEL)) {
        logger.log(JeusMessage_Network._932_LEVEL, JeusMessage_Network._932, this);
      }
      // the request sequence is stored at offset 4 of the header
      int seq = ByteUtil.convertToInt(header, 4);
      if (seq < 0) {
        throw new RuntimeException("negative seq received");
      }
      return seq;
    }

    // this method will be called in some thread other than the IO thread.
    private void callRequestHandler(MessageHandler listener, Object buf, Integer seqAimedByThisReply, Integer seqToReply) throws Exception {
      // The sequence to answer is published in currentReplySequence only for the duration of the
      // handler call; the finally resets it to NO_REPLY_SEQ_INT even when the handler throws.
      SocketStreamImpl.currentReplySequence.set(seqToReply);
      try {
        listener.receiveMessage(buf, SocketStreamImpl.this, new Object[] { seqAimedByThisReply, seqToReply });
      } finally {
        SocketStreamImpl.currentReplySequence.set(NO_REPLY_SEQ_INT);
      }
    }

    private void handleControlPacket(NetworkControlPacket msg) throws Exception {
      if (logger.isLoggable(JeusMessage_Network._933_LEVEL)) {
        logger.log(JeusMessage_Network._933_LEVEL, JeusMessage_Network._933, new Object[] { msg, msg.getSocketID(), this});
      }
      switch (msg.getCode()) {
      case 1: { // open
        SocketID peerSocketID = msg.getSocketID();
        // A NoListenID peer gets a locally built socket ID and is accepted without a ticket; a
        // peer with a real ID is accepted while holding the manager's accept ticket for that ID.
        if (peerSocketID instanceof NoListenID) {
          // client socket id is manually created.
          setClientSocketID(peerSocketID.getConnectionType());
          acceptConnection(msg);
        }
        else {
          setSocketID(peerSocketID);
          acceptConnectionWithLock(msg);
        }
        break;
      }
      case 2: { // open ack
        // The peer's open ack: the listener and manager learn of the connection and established is
        // set before notifyWaiter wakes threads blocked on this stream's monitor.
        connectionAccepted(msg);
        notifyWaiter();
        break;
      }
      case 4: { // close
        processCloseMessage();
        break;
      }
      case 5: { // ping
        processPingMessage();
        break;
      }
      case 6: { // ping ack
        processPingAckMessage(msg);
        break;
      }
      case 8: { // cross connection close
        // Must be set before processCloseMessage so that it takes the cross-close branch.
        isCrossClosed = true;
        processCloseMessage();
        break;
      }
      default: {
        // An unknown control code is caught in run and turns into an exception close.
        throw new RuntimeException();
      }
      }
    }

    private void processPingAckMessage(NetworkControlPacket msg) throws Exception {
      // Ping ACK will come in this method.
      int seq = getSequenceNumber();

      // A ping ack is matched like a reply: the pinging thread's listener is registered under the
      // ping's sequence, and an unmatched ack is only logged.
      Integer key = new Integer(seq);
      ReplyListener replyListener = (ReplyListener) replyListenerTable.get(key);
      if (replyListener == null) {
        if (logger.isLoggable(JeusMessage_Network._934_LEVEL)) {
          logger.log(JeusMessage_Network._934_LEVEL, JeusMessage_Network._934, new Object[] { msg.getSocketID(), this });
        }
      }
      else {
        // this call will notify the thread waiting for the specific
        // reply.
        replyListener.receiveMessage(packet, SocketStreamImpl.this, new Object[] { key, null });
      }
    }

    /**
     * Answers a ping with a ping ack (code 6) carrying the local socket ID; the ping's sequence is
     * set as the current reply sequence for writeReply and reset afterwards, even if the write
     * throws.
     */
    private void processPingMessage() throws IOException {
      // reply with Ping ACK
      int seq = getSequenceNumber();
      currentReplySequence.set(new Integer(seq));
      try {
        NetworkControlPacket packet = new NetworkControlPacket(6, localSocketID.getConnectionType());
        packet.setSocketID(localSocketID);
        writeReply(packet);
      } finally {
        currentReplySequence.set(NO_REPLY_SEQ_INT);
      }
    }

    /**
     * Runs when the peer's open ack arrives; the listener is told first, then the manager
     * registers the stream, and established is set last.
     */
    private void connectionAccepted(NetworkControlPacket msg) throws Exception {
      int connectionType = msg.getConnectionType();
      listener.connectionAccepted(SocketStreamImpl.this, connectionType, msg.getData());
      connectionManager.addConnection(SocketStreamImpl.this, connectionType);
      established = true;
    }

    /**
     * Holds the manager's accept ticket for socketID across the accept; the finally releases it
     * even when acceptConnection throws.
     */
    private void acceptConnectionWithLock(NetworkControlPacket msg) throws IOException {
      connectionManager.getAcceptTicket(socketID);
      try {
        acceptConnection(msg);
      } finally {
        connectionManager.releaseTicket(socketID);
      }
    }

    /**
     * Builds the open ack (code 2) with the local ID and passes it to connectionAllowed before the
     * manager registers the stream.
     */
    private void acceptConnection(NetworkControlPacket msg) throws IOException {
      // open ack packet
      NetworkControlPacket packet = new NetworkControlPacket(2, localSocketID.getConnectionType());
      packet.setSocketID(localSocketID);

      int connectionType = msg.getConnectionType();
      ((AcceptorConnectionListener) listener).connectionAllowed(SocketStreamImpl.this, packet, connectionType, msg.getData());
      connectionManager.addConnection(SocketStreamImpl.this, connectionType);
    }
  }

  /**
   * Sets closeState to CROSS_CONNECTION_CLOSE for a CrossConnectionException and to
   * EXCEPTION_CLOSE otherwise, whatever the previous state was.
   */
  public void receiveException(Exception exception, StreamHandlerImpl reader) {
    if (logger.isLoggable(JeusMessage_Network._905_LEVEL)) {
      logger.log(JeusMessage_Network._905_LEVEL, JeusMessage_Network._905, this);
    }
    
    int prevCloseState;
    
    synchronized (closeStateLock) {
      prevCloseState = closeState;
      if(exception instanceof CrossConnectionException) {
        closeState = CROSS_CONNECTION_CLOSE;
      } else {
        closeState = EXCEPTION_CLOSE;        
      }
    }

    // NOTE: prevCloseState is important to trigger shutdown.
    // That is, only one receiveException() method will cause this shutdown().
    if (prevCloseState == NO_CLOSE) {
      shutdown(exception);      
    } else { // other state than NO_CLOSE
      if (logger.isLoggable(JeusMessage_Network._935_LEVEL)) {
        logger.log(JeusMessage_Network._935_LEVEL, JeusMessage_Network._935, new Object[] { this, getCurrentCloseState(prevCloseState) }, exception);
      }
      synchronized (closeStateLock) {
        closeStateLock.notifyAll();
      }
    }
  }

  /**
   * Names a close state for log messages only; unknown values get a fallback text.
   */
  private String getCurrentCloseState(int prevCloseState) {
    switch (prevCloseState) {
      case NO_CLOSE: return "NO_CLOSE"; 
      case DESTROY_CALLED: return "DESTROY_CALLED";
      case CLOSE_ACK_ARRIVED: return "CLOSE_ACK_ARRIVED";                        
      case CLOSE_REQUEST_ARRIVED:             return "CLOSE_REQUEST_ARRIVED";
      case EXCEPTION_CLOSE:             return "EXCEPTION_CLOSE";
      case CROSS_CONNECTION_CLOSE: return "CROSS_CONNECTION_CLOSE";
      default: return "unavailable close state";
    }
  }

  /**
   * Waiters are woken and every pending reply listener is failed with ex before the commit on
   * closed, so this happens even on a call that stops at that commit.
   */
  private void shutdown(Exception ex) {
    notifyWaiter();

    // unregister ReplyListeners so that no thread keeps waiting for a reply
    Collection replyListeners = clearReplyListeners();
    for (Iterator iterator = replyListeners.iterator(); iterator.hasNext();) {
      ReplyListener listener = (ReplyListener) iterator.next();
      listener.connectionClosed(ex, this);
    }

    // If the commit on closed fails, this call ends here without removing the connection, sending
    // a packet or starting a closer.
    if (!closed.commit(false, true)) {
      if (logger.isLoggable(JeusMessage_Network._906_LEVEL)) {
        logger.log(JeusMessage_Network._906_LEVEL, JeusMessage_Network._906, this);
      }
      return;
    }

    // first, remove the connection from connectionManager.
    connectionManager.remove(this);

    // second, closing the stream.
    // a closer thread will be created and started.
    // this closer thread will close the socket.

    Runnable r;
    switch (closeState) {
    // Local destroy: the closer waits up to TIMEWAIT for the peer's close ack and then closes with
    // no exception.
    case DESTROY_CALLED: {
      if (logger.isLoggable(JeusMessage_Network._936_LEVEL)) {
        logger.log(JeusMessage_Network._936_LEVEL, JeusMessage_Network._936, this);
      }
      r = createCloserRunnable(null);
      break;
    }
    case CLOSE_ACK_ARRIVED:
    // Peer-initiated close: the closer waits the full TIMEWAIT unless an exception close wakes it,
    // then closes with null either way.
    case CLOSE_REQUEST_ARRIVED: {
      if (logger.isLoggable(JeusMessage_Network._908_LEVEL)) {
        logger.log(JeusMessage_Network._908_LEVEL, JeusMessage_Network._908, this);
      }
      r = new Runnable() {
        public void run() {
          try {
            synchronized (closeStateLock) {
              // an exception may occur before the virtual close protocol
              // completes, so EXCEPTION_CLOSE is checked as well.
              if (closeState != EXCEPTION_CLOSE) {
                try {
                  if (logger.isLoggable(JeusMessage_Network._909_LEVEL)) {
                    logger.log(JeusMessage_Network._909_LEVEL, JeusMessage_Network._909, new Object[] { String.valueOf(JeusNetProperties.TIMEWAIT), this });
                  }
                  closeStateLock.wait(JeusNetProperties.TIMEWAIT);
                }
                catch (InterruptedException ex) {
                  ex.printStackTrace();
                }
              }
            }

            // The state is read again after the wait only to choose the log message; the close
            // below is the same in both branches.
            if (closeState == EXCEPTION_CLOSE) {
              if (logger.isLoggable(JeusMessage_Network._935_LEVEL)) {
                logger.log(JeusMessage_Network._935_LEVEL, JeusMessage_Network._935, this, ex);
              }
            }
            else {
              if (logger.isLoggable(JeusMessage_Network._911_LEVEL)) {
                logger.log(JeusMessage_Network._911_LEVEL, JeusMessage_Network._911, this);
              }
            }
            close(null);
          }
          finally {
            // Each closer removes itself from Endpoint.closerThreadList whether or not close
            // throws.
            Endpoint.closerThreadList.remove(Thread.currentThread());
          }
        }
      };
      break;
    }
    // An exception close sends no close packet and starts no closer thread; it closes the socket
    // on the calling thread and reports ex to the listener.
    case EXCEPTION_CLOSE: {
      if (logger.isLoggable(JeusMessage_Network._907_LEVEL)) {
        logger.log(JeusMessage_Network._907_LEVEL, JeusMessage_Network._907, this, ex);
      }
      close(ex);
      return;
    }
    case CROSS_CONNECTION_CLOSE: {
    	if (logger.isLoggable(JeusMessage_Network._937_LEVEL)) {
    		logger.log(JeusMessage_Network._937_LEVEL, JeusMessage_Network._937, this, ex);
    	}
    	// Cross close: the closer waits for an ack or an exception and then reports ex to the
    	// listener.
    	r = createCloserRunnable(ex);
    	break;
    }
    default: {
      // NO_CLOSE reaching this point throws, since every caller sets a close state before
      // shutdown.
      throw new RuntimeException("not allowed : " + closeState);
    }
    }

    try {
      if (logger.isLoggable(JeusMessage_Network._938_LEVEL)) {
        logger.log(JeusMessage_Network._938_LEVEL, JeusMessage_Network._938, this);
      }
      // The close packet goes out before the closer starts, so the closer's wait covers the peer's
      // answer.
      sendShutdownPacket(ex);

      // closing this stream is done by the closer thread.
      Thread closer = new Thread(r);
      closer.setName("socket closer " + this);
      // Added to the list before start, so the thread's own removal in its finally cannot run
      // ahead of the add.
      Endpoint.closerThreadList.add(closer);
      closer.start();
    }
    catch (IOException e) {
      // The close packet can't go out, so no closer is started: the socket is closed here and the
      // listener is told at once.
      close(ex);
    }
  }

  /**
   * Closer for a locally started or cross close: it waits on closeStateLock up to TIMEWAIT unless
   * the ack or an exception is already recorded; the notify from processCloseMessage or
   * receiveException cuts the wait short.
   */
  private Runnable createCloserRunnable(final Exception ex) {
    if (logger.isLoggable(JeusMessage_Network._912_LEVEL)) {
      logger.log(JeusMessage_Network._912_LEVEL, JeusMessage_Network._912, this);
    }
    Runnable r = new Runnable() {
      public void run() {
        try {
          synchronized (closeStateLock) {
            if (closeState != CLOSE_ACK_ARRIVED && closeState != EXCEPTION_CLOSE) {
              try {
                if (logger.isLoggable(JeusMessage_Network._913_LEVEL)) {
                  logger.log(JeusMessage_Network._913_LEVEL, JeusMessage_Network._913, this);
                }
                closeStateLock.wait(JeusNetProperties.TIMEWAIT);
              }
              catch (InterruptedException ex) {
                // ignore it.
              }
            }
          }

          // if the closeState is still unchanged, no ack was received
          // in the preceding time period.
          // or, the close reason can be EXCEPTION_CLOSE
          if (closeState == CLOSE_ACK_ARRIVED) {
            if (logger.isLoggable(JeusMessage_Network._914_LEVEL)) {
              logger.log(JeusMessage_Network._914_LEVEL, JeusMessage_Network._914, this);
            }
          }
          else if (closeState == EXCEPTION_CLOSE) {
            if (logger.isLoggable(JeusMessage_Network._935_LEVEL)) {
              logger.log(JeusMessage_Network._935_LEVEL, JeusMessage_Network._935, this);
            }
          }
          else {
            if (logger.isLoggable(JeusMessage_Network._916_LEVEL)) {
              logger.log(JeusMessage_Network._916_LEVEL, JeusMessage_Network._916, this);
            }
          }

          // The socket is closed whether or not the ack came, and ex goes to the listener.
          close(ex);
        }
        finally {
          Endpoint.closerThreadList.remove(Thread.currentThread());
        }
      }
    };
    return r;
  }

  /**
   * Sends NetworkControlPacket.CLOSE_CROSS_CONNECTION_PACKET for a cross
   * connection exception, NetworkControlPacket.CLOSE_PACKET otherwise.
   */
  private void sendShutdownPacket(Exception ex) throws IOException {
    // A write failure propagates to shutdown, which then closes at once instead of starting the
    // closer.
    if(ex instanceof CrossConnectionException) {
      write(NetworkControlPacket.CLOSE_CROSS_CONNECTION_PACKET);
    } else {
      write(NetworkControlPacket.CLOSE_PACKET);
    }
    
    if (logger.isLoggable(JeusMessage_Network._939_LEVEL)) {
      logger.log(JeusMessage_Network._939_LEVEL, JeusMessage_Network._939, this);
    }
  }

  private void close(Exception ex) {
    if (logger.isLoggable(JeusMessage_Network._917_LEVEL)) {
      logger.log(JeusMessage_Network._917_LEVEL, JeusMessage_Network._917, this);
    }
    // An IOException while closing is swallowed so that the listener is still told, with ex null
    // for an orderly close.
    try {
      closeSocket();
    }
    catch (IOException e) {
      // ignore it
    }

    listener.connectionClosed(ex, SocketStreamImpl.this);
  }

  private void closeSocket() throws IOException {
    // The endpoint is closed before the raw socket.
    if (endpoint != null)
      endpoint.close(null);
    socket.close();
  }

  /**
   * Synchronizes on the stream itself, not on closeStateLock; it is called after the open ack and
   * at the start of shutdown.
   */
  protected synchronized void notifyWaiter() {
    if (logger.isLoggable(JeusMessage_Network._918_LEVEL)) {
      logger.log(JeusMessage_Network._918_LEVEL, JeusMessage_Network._918, this);
    }
    notifyAll();
  }

  /**
   * Handles an incoming close or cross-close packet under closeStateLock. Example: after destroy
   * has set DESTROY_CALLED, the peer's close packet is taken as the ack, so the state becomes
   * CLOSE_ACK_ARRIVED and the waiting closer is woken; from NO_CLOSE it becomes
   * CLOSE_REQUEST_ARRIVED instead.
   */
  protected void processCloseMessage() {
    Exception ex = null;
    synchronized (closeStateLock) {
      // A cross close overrides any earlier state and always goes on to shutdown with a
      // CrossConnectionException.
      if (isCrossClosed) {
        if (logger.isLoggable(JeusMessage_Network._919_LEVEL)) {
          logger.log(JeusMessage_Network._919_LEVEL, JeusMessage_Network._919, this);
        }
        closeState = CROSS_CONNECTION_CLOSE;
        ex = new CrossConnectionException("received cross connection close request packet");
      } 
      else if (closeState == DESTROY_CALLED) {
       if (logger.isLoggable(JeusMessage_Network._920_LEVEL)) {
          logger.log(JeusMessage_Network._920_LEVEL, JeusMessage_Network._920, this);
       }
      	
        closeState = CLOSE_ACK_ARRIVED;
        closeStateLock.notifyAll();
      } 
      else if (closeState == NO_CLOSE) {
      	if (logger.isLoggable(JeusMessage_Network._921_LEVEL)) {
      		logger.log(JeusMessage_Network._921_LEVEL, JeusMessage_Network._921, this);
      	}
      	
        closeState = CLOSE_REQUEST_ARRIVED;
      }
      else { // already closing
        // A plain close that arrives while closing for another reason is ignored.
        return;
      }
    }
    
    shutdown(ex);
  }

  public void setClientSocketID(int connectionType) {
    // Builds an ID from the remote host and port with an empty name and marks it not connectable.
    this.socketID = new NodeInfo(getHostName(), getPort(), "", connectionType);
    socketID.setNotConnectable();
  }
  
  /**
   * Starts a local close only from NO_CLOSE; a second destroy, or a destroy after another close
   * reason, returns without effect.
   */
  public void destroy() {
    if (logger.isLoggable(JeusMessage_Network._922_LEVEL)) {
      logger.log(JeusMessage_Network._922_LEVEL, JeusMessage_Network._922, this);
    }
    synchronized (closeStateLock) {
      if (closeState != NO_CLOSE) { // already closing or closed
        if (logger.isLoggable(JeusMessage_Network._923_LEVEL)) {
          logger.log(JeusMessage_Network._923_LEVEL, JeusMessage_Network._923, this);
        }
        return;
      }
      closeState = DESTROY_CALLED;
    }
    // shutdown runs outside the lock, because the closer thread it starts needs closeStateLock to
    // wait on.
    shutdown(null);
  }

  /**
   * Close states; every transition happens under closeStateLock, and closer threads wait on that
   * same monitor.
   */
  private static final int NO_CLOSE = 0;
  private static final int DESTROY_CALLED = 1;
  private static final int CLOSE_ACK_ARRIVED = 2;
  private static final int CLOSE_REQUEST_ARRIVED = 3;
  private static final int EXCEPTION_CLOSE = 4;
  private static final int CROSS_CONNECTION_CLOSE = 5;
  private int closeState = NO_CLOSE;
  private final Object closeStateLock = new Object();

  /**
   * Marker kept in currentReplySequence when no reply is pending; getSequenceNumber rejects
   * negatives, so it cannot match a received sequence.
   */
  private static final Integer NO_REPLY_SEQ_INT = new Integer(-1);
}
