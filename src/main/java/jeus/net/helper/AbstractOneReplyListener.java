/*
 * Holds the one outcome of a reply wait, tied to a single stream and sequence that are registered
 * beforehand. checkReply returns the reply once obj is set, throws an IOException wrapping the
 * close cause once only ex is set, and returns null while neither has arrived.
 */
package jeus.net.helper;

import java.io.IOException;

import jeus.net.SocketStream;

public abstract class AbstractOneReplyListener extends AbstractReplyListener {

  protected Object obj;

  protected Exception ex;

  protected int sequence;

  private SocketStream stream;


  public Object getObject() {
    return obj;
  }

  public void registerSocketStream(SocketStream sockStream, int seq) {
    stream = sockStream;
    sequence = seq;
  }

  /**
   * Wakes every thread waiting on this listener's monitor so it can call checkReply again.
   */
  public synchronized void connectionClosed(Exception ex, SocketStream socketStream) {
    this.ex = ex;
    notifyAll();
  }
  
  protected void unregisterStream() {
    unregisterStream(stream, sequence);
  }
  
  protected Object checkReply() throws IOException {
    // The reply wins over a close exception, so a reply that arrived before the connection closed
    // is still returned.
    if( obj != null ) {
      // done
      return obj;
    }
    else if (ex != null) {
      IOException ex = new IOException("Exception occurred during waiting reply, connection is closed");
      ex.initCause(this.ex);
      throw ex;
    }
    return null;    
  }
}
