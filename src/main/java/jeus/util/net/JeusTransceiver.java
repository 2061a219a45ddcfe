/*
 * Moves open socket descriptors between processes over a transport descriptor, and rebuilds a
 * received descriptor into a Java socket or channel. sendChannel and sendSocket pass another
 * descriptor and a port through sendFdTo0, and receive calls recvFdFrom0 and maps its negative
 * codes to IOExceptions. The rebuild methods read newFd and the ports from this instance, so call
 * them after a successful receive and before the next one. The static block resolves private JDK
 * fields by reflection so the rebuilt objects can take the received descriptor and state.
 */
package jeus.util.net;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import sun.nio.ch.JeusChannelTransceiverBase;
import sun.nio.ch.JeusTransSocketChannel;

/**
 * Transfer of socket information between JEUS processes
 */
public class JeusTransceiver extends JeusChannelTransceiverBase implements TransSocketConstants {

  private int targetPid;
  private int fdVal;
  private String hostname = "localhost"; // use only loopback-address
  private static final Field fdValField, localAddrField;
  private static final Field implField, fdField;

  private static final Class implClass = SocketImpl.class;

  private static final Field connectedField, boundField, createdField;
  private static final Field lportField, rportField;

  static {
    // Any missing field aborts class initialization with a RuntimeException, so the class cannot
    // load on a runtime whose socket classes lack these private fields.
    try {
      fdValField = FileDescriptor.class.getDeclaredField("fd");
      fdValField.setAccessible(true);
      Class targetClass = getChannelClass();
      localAddrField = targetClass.getDeclaredField("localAddress");
      localAddrField.setAccessible(true);
      targetClass = Socket.class;
      implField = targetClass.getDeclaredField("impl");
      implField.setAccessible(true);

      fdField = implClass.getDeclaredField("fd");
      fdField.setAccessible(true);

      connectedField = targetClass.getDeclaredField("connected");
      boundField = targetClass.getDeclaredField("bound");
      createdField = targetClass.getDeclaredField("created");
      connectedField.setAccessible(true);
      boundField.setAccessible(true);
      createdField.setAccessible(true);

      lportField = implClass.getDeclaredField("localport");
      rportField = implClass.getDeclaredField("port");
      lportField.setAccessible(true);
      rportField.setAccessible(true);
    } catch (NoSuchFieldException ex) {
      throw new RuntimeException(ex);
    }

    // make sure JeusNetUtil is initialized before the native setup
    boolean pipeSupported = JeusNetUtil.pipeSupported;
    initJeusTransceiver();
  }

  private Socket targetSocket;
  private int localPort;
  private int remotePort;
  /**
   * Compared with 1 in getNewSocket: at 1 the rebuilt Socket keeps its default ports and its
   * default connected, bound and created flags.
   */
  private int isPipe;
  private int newFd;

  /**
   * For a PipeSocket the pipe's own descriptor is the transport; otherwise a channel-backed socket
   * uses its channel descriptor, and a plain socket uses the native getfd.
   */
  public JeusTransceiver(Socket socket, int pid) throws SocketException {
    targetPid = pid;
    if (socket instanceof PipeSocket) {
      fdVal = ((PipeSocket) socket).getfd();
      return;
    } else if (socket.getChannel() != null) {
      fdVal = getChannelFd(socket.getChannel());
    } else {
      fdVal = JeusTransSocket.getfd(socket);
    }
  }

  public JeusTransceiver(SocketChannel chan, int pid) {
    targetPid = pid;
    fdVal = getChannelFd(chan);
  }

  public void sendChannel(SocketChannel chan, int port) throws IOException {
    setChannel(chan);
    int fd = getChannelFd(chan);
    // Both trailing flags are 1 here, while sendSocket passes 0 for the first and passes 1 for the
    // last only for a channel-backed socket; the local argument is 0 in both.
    int ret = sendFdTo0(fdVal, targetPid, fd, port, 0, 1, 1);

    if (ret < 0) {
      switch (ret) {
        case -1:
          throw new IOException("dup error");
        case -2:
          throw new IOException("send error");
        default:
          throw new IOException("unknown error");
      }
    }
  }

  public void sendSocket(Socket sock, int port) throws IOException {
    targetSocket = sock;
    int fd;
    int isChannel = 0;
    if (sock.getChannel() != null) {
      fd = super.getChannelFd(sock.getChannel());
      setChannel(sock.getChannel());
      isChannel = 1;
    } else {
      fd = JeusTransSocket.getfd(sock);
    }
    int ret = sendFdTo0(fdVal, targetPid, fd, port, 0, 0, isChannel);
    if (ret < 0) {
      switch (ret) {
        case -1:
          throw new IOException("dup error");
        case -2:
          throw new IOException("send error");
        default:
          throw new IOException("unknown error");
      }
    }
  }

  /**
   * Returns localPort as it stands once recvFdFrom0 succeeds; PassiveDispatcher uses this value as
   * the key for its receiver table lookup.
   */
  public int receive() throws IOException {
    int ret = recvFdFrom0(fdVal);

    if (ret < 0) {
      switch (ret) {
        case -1:
          throw new IOException("socket closed");
        case -2:
          throw new IOException("recv socket error");
        case -4:
          throw new IOException("recv socket error2");
        case -3:
          throw new IOException("invalid msg type");
        case -10:
          throw new IOException("resource temporarily unavailable");
        default:
          throw new IOException("unknown recv socket error");
      }
    }
    return localPort;
  }

  public SocketChannel getNewSocketChannel() throws IOException {
    remoteAddr = new InetSocketAddress(hostname, remotePort);
    localAddr = new InetSocketAddress(hostname, localPort);
    // Create the channel instance.
    SocketChannel chan = null;
    try {
      FileDescriptor fdObj = new FileDescriptor();
      fdValField.setInt(fdObj, newFd);
      // The selector is opened only to obtain its provider for the channel constructor and is
      // closed at once; a failing close is ignored.
      Selector selector = Selector.open();
      chan = new JeusTransSocketChannel(selector.provider(),
          fdObj, remoteAddr);
      try {
        selector.close();
      } catch (Exception ex) {
      }
      localAddrField.set(chan, localAddr);
    } catch (Exception e) {
      e.printStackTrace();
      chan = null;
    }
    return chan;
  }

  public Socket getNewSocket() throws IOException {
    Socket sock;

    try {
      // The socket comes from the package constructor, and then the integer inside its impl's
      // FileDescriptor is overwritten with newFd.
      sock = new JeusTransSocket(localPort);
      Object implobj = implField.get(sock);
      Object fdObj = fdField.get(implobj);
      fdValField.setInt(fdObj, newFd);

      // Setting the ports and the connected, bound and created flags lets the Socket report itself
      // as an open connection without connect being called.
      if (isPipe != 1) {
        lportField.setInt(implobj, localPort);
        rportField.setInt(implobj, remotePort);
      }

      if (isPipe != 1) {
        connectedField.setBoolean(sock, true);
        boundField.setBoolean(sock, true);
        createdField.setBoolean(sock, true);
      }
    } catch (Exception e) {
      e.printStackTrace();
      sock = null;
    }
    return sock;
  }

  private native int sendFdTo0(int transportFd, int pid, int fdToSend, int port, int local, int tp, int isChannel)
      throws IOException;

  private native int recvFdFrom0(int fd) throws IOException;

  private static native void initJeusTransceiver0();

  private static void initJeusTransceiver() {
    initJeusTransceiver0();
  }
}
