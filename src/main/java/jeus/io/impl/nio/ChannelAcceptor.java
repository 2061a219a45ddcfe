/*
 * Accepts TCP connections on a ServerSocketChannel and passes each accepted socket to a
 * SocketListener. A constructor either opens and binds its own channel or takes the channel behind
 * an existing ServerSocket, which must have one. run loops in a blocking accept while isRunning()
 * is true, and each accept ends in acceptSucceed or acceptFailed. destroyInternal closes the
 * channel, which makes an accept blocked on another thread fail with an exception.
 */
package jeus.io.impl.nio;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import jeus.io.Acceptor14;
import jeus.io.SocketListener;
import jeus.util.message.JeusMessage_Network;

/**
 * Acceptor based on a server socket channel.
 */
public class ChannelAcceptor extends Acceptor14 {
  private ServerSocketChannel server;

  private SocketListener listener;

  public ChannelAcceptor(int listenPort, SocketListener listener, int backlog, InetAddress listenHost, String reuseAddress)
      throws IOException {
    server = ServerSocketChannel.open();

    this.listener = listener;

    ServerSocket socket = server.socket();

    // Binding, backlog and address reuse are all applied to the channel's socket here;
    // realListenPort is not set in this constructor.
    initServerSocket(listenHost, listenPort, socket, reuseAddress, backlog);
  }

  public ChannelAcceptor(ServerSocket serverSocket, SocketListener listener) throws IOException {
    // getChannel() returns null for a ServerSocket that was not created through a
    // ServerSocketChannel, and such a socket cannot be used here.
    server = serverSocket.getChannel();
    if (server == null)
      throw new RuntimeException("cannot support channel selector because this RMIServerSocketFactory cannot "
          + "create serversocket channel");
    this.listener = listener;

    // The socket is already bound, so its actual port is recorded directly.
    realListenPort = serverSocket.getLocalPort();
  }

  public void run() {
    while (isRunning()) {
      try {
        if (logger.isLoggable(JeusMessage_Network._4_LEVEL))
          logger.log(JeusMessage_Network._4_LEVEL, JeusMessage_Network._4, this);

        // accept blocks until a connection arrives while the channel is in blocking mode, which
        // ServerSocketChannel.open gives by default.
        SocketChannel socketChannel = server.accept();

        // The acceptor may have been stopped while waiting in accept()
        if (isRunning()) {
          if (logger.isLoggable(JeusMessage_Network._5_LEVEL))
            logger.log(JeusMessage_Network._5_LEVEL, JeusMessage_Network._5, this);
          listener.onSocket(socketChannel.socket());
          acceptSucceed();
        } else {
          // a connection accepted while stopping is not handled, so it is closed
          socketChannel.close();
          break;
        }
      } catch (IOException e) {
        // An interrupt during accept closes the channel, so the loop ends instead of retrying;
        // every other IOException goes to acceptFailed and the loop goes on.
        if (e instanceof ClosedByInterruptException) {
          // clears the interrupt status of the current thread
          Thread.interrupted();
          try {
            // The interrupt is logged only while still running, so one that comes during shutdown
            // is not reported.
            if (isRunning() && logger.isLoggable(JeusMessage_Network._6_LEVEL))
              logger.log(JeusMessage_Network._6_LEVEL, JeusMessage_Network._6, this, e);
            break;
          } catch (Exception ex) {
            ex.printStackTrace();
            break;
          }
        }
        acceptFailed(e);
      }
    }
  }

  protected void destroyInternal() {
    try {
      server.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public int getServerSocketPort() {
    return server.socket().getLocalPort();
  }

  public String toString() {
    try {
      if (server == null || server.socket() == null)
        return "no server socket information";
      return server.socket().toString();
    } catch (Throwable t) {
      return "no server socket information";
    }
  }
}
