/*
 * Wraps a socket for passing open file descriptors between local processes through native code.
 * sendfd and recvfd call native routines and turn their negative return codes into IOExceptions,
 * while getfd and getSocketImpl expose the native descriptor and implementation of a given Socket.
 * Class initialization probes for java.net.SocketAddress to pick the version number handed to
 * initProto0, so the native setup runs while the class initializes.
 */
package jeus.util.net;

import java.io.IOException;
import java.net.AbstractJeusTransSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;

public class JeusTransSocket extends AbstractJeusTransSocket implements TransSocketConstants {

  /**
   * Set once in the static block: 14 when java.net.SocketAddress loads, 13 otherwise, and
   * initProto passes it to the native setup.
   */
  private static int JDK_VERSION;

  static {
    try {
      Class.forName("java.net.SocketAddress");
      JDK_VERSION = 14;
    } catch (Exception ex) {
      JDK_VERSION = 13;
    }
    // make sure JeusNetUtil is initialized before the native setup
    boolean pipeSupported = JeusNetUtil.pipeSupported;
    initProto();
  }

  JeusTransSocket()
      throws SocketException {
  }

  /**
   * for package only. Do not access it outside of this package.
   */
  JeusTransSocket(int port) throws SocketException {
    super(port);
  }

  /**
   * for package only. Do not access it outside of this package.
   */
  JeusTransSocket(Socket sock) {
    super(sock);
  }

  protected SocketImpl getSocketImpl(Socket sock) {
    return getSocketImpl0(sock);
  }

  /**
   * A zero or positive result is success and is ignored; -1 and -2 get their own messages, and any
   * other negative code becomes a generic IOException.
   */
  public void sendfd(int fd, int pid) throws IOException {
    int ret = sendfd0(fd, pid);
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

  public void recvfd(int pid) throws IOException {
    int ret = recvfd0(pid);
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
  }

  public native static int getfd(Socket sock)
      throws SocketException;

  private native int sendfd0(int fd, int pid) throws IOException;

  private native int recvfd0(int pid) throws IOException;

  public native static void initProto0(int jdkver);

  private native SocketImpl getSocketImpl0(Socket socket);

  public static void initProto() {
    initProto0(JDK_VERSION);
  }

  private boolean isCloseMethodCalled;

  /**
   * Synchronized together with the flag, so super.close runs at most once even when several
   * threads close at the same time.
   */
  public synchronized void close() throws IOException {
    if (!isCloseMethodCalled) {
      isCloseMethodCalled = true;
      super.close();
    }
  }
}
