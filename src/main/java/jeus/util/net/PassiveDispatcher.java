package jeus.util.net;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;

import jeus.util.CUtility;
import jeus.util.concurrent50.concurrent.Executor;
import jeus.util.message.JeusMessage_Network;

/**
 * Receive connections in passive-mode.
 */
public class PassiveDispatcher extends SocketDispatcher {

  public PassiveDispatcher(Executor executor, int port, SocketDispatcherListener listener)
      throws IOException {
    super(executor, port, listener);
    // The table and pipe name are set before initSocket, which uses pipeName.
    receiverTable = new PassiveReceiverTable(getDispatcherName());
    pipeSupported = JeusNetUtil.pipeSupported;
    if (pipeSupported) {
      // For example, PID 1234 gives "JPIPE_1234".
      pipeName = "JPIPE_" + CUtility.thisProcessPID;
    }
    // The thread starts only after initSocket succeeds and running is true. run() exits at once
    // when running is false. A failed initSocket closes what it opened.
    try {
      initSocket();
    } catch (IOException e) {
      destroy();
      throw e;
    }
    running = true;
    thread = new Thread(this);
    thread.setName("PassiveDispatcher-" + port);
    thread.start();
    if (logger.isLoggable(JeusMessage_Network._1015_LEVEL)) {
      logger.log(JeusMessage_Network._1015_LEVEL, JeusMessage_Network._1015);
    }
  }

  protected String getDispatcherName() {
    return "<PassiveDispatcher>";
  }

  public void destroy() {
    // Cleared first, so the receive loop stops and later IO failures are not reported to failover.
    // Closing the transfer connection and the pipe wakes the receive loop and makes the active
    // dispatcher drop this process's ids. The pipe file is deleted after close, and all errors are
    // ignored.
    running = false;
    try {
      if (transSocketChannel != null) {
        closeSocket(transSocketChannel.socket());
      }
      if (pTransSocket != null) {
        pTransSocket.close();
      }
      if (pserver != null) {
        pserver.close();
        File f = new File(pserver.getPath());
        f.delete();
      }
    } catch (Exception ex) {
    }
  }

  private SocketChannel transSocketChannel;
  private int pPid = CUtility.thisProcessPID;
  private volatile boolean running;
  private boolean pipeSupported;
  private String pipeName;
  private PipeServerSocket pserver;
  private PipeSocket pTransSocket;
  private JeusTransceiver jtrans;


  private void initSocket() throws IOException {

    transSocketChannel = SocketChannel.open();
    // Blocking mode makes the packet writes and the single-byte reply read below complete fully.
    transSocketChannel.configureBlocking(true);
    // add try-catch to detect UnresolvedAddressException
    try {
      transSocketChannel.connect(new InetSocketAddress("localhost",
          listenport));
    } catch (UnresolvedAddressException uae) {
      IOException ioe = new IOException("cannot resolve address 'localhost', " +
          "maybe the localhost is not registered in hosts file");
      ioe.initCause(uae);
      throw ioe;
    }
    Socket transSocket = transSocketChannel.socket();

    // The pipe server exists before the activate message goes out, and accept() below blocks until
    // a pipe client connects.
    if (pipeSupported) {
      // create pipe server socket
      pserver = new PipeServerSocket(pipeName);
    }

    // send activate message carrying this process id
    byte opcode = 97;
    // The body is this process id in decimal, for example "1234".
    byte[] buf = jeus.util.cnet.SocketProxy.makePacket(opcode, String.valueOf(pPid));
    ByteBuffer b = ByteBuffer.wrap(buf);
    transSocketChannel.write(b);

    if (pipeSupported) {
      // accept from pipe client-socket
      pTransSocket = pserver.accept();
      if (pTransSocket != null) {
        jtrans = new JeusTransceiver(pTransSocket, -1);
      }
    } else {
      jtrans = new JeusTransceiver(transSocket, -1);
    }

    byte[] replyArr = new byte[1];
    transSocketChannel.read(ByteBuffer.wrap(replyArr));
    byte reply = replyArr[0];
    // Any reply byte other than 111 aborts construction with an IOException.
    if (reply != 111) {
      throw new IOException(
          "<PassiveDispatcher> (passive-mode) init failed. invalid reponse : " + reply);
    }
    if (logger.isLoggable(JeusMessage_Network._1016_LEVEL)) {
      logger.log(JeusMessage_Network._1016_LEVEL, JeusMessage_Network._1016, String.valueOf(listenport));
    }
  }

  //-----------------------------------------------------------------------
  // Dispatcher
  //-----------------------------------------------------------------------

  public Object register(VirtualListener event) throws IOException {
    Integer port = (Integer) super.register(event);
    String id = event.getId();
    // For example, id "svc" with key 3 gives the body "svc:3".
    String body = id + ":" + port;

    // send register message for the service
    byte[] buf = jeus.util.cnet.SocketProxy.makePacket((byte) 98, body);
    transSocketChannel.write(ByteBuffer.wrap(buf));

    return port;
  }

  public void unregister(VirtualListener event) {
    String id = event.getId();

    // A failed unregister write is ignored, so the local entry is always removed afterwards.
    try {
      // send unregister message for the service
      byte[] buf = jeus.util.cnet.SocketProxy.makePacket((byte) 99, id);
      transSocketChannel.write(ByteBuffer.wrap(buf));
    } catch (IOException ioe) {
    }

    super.unregister(event);
  }

  // receives transferred connections and hands them to the registered listeners
  public void run() {
    while (running) {
      try {
        // Blocks until a descriptor arrives. The value returned is the key handed out by register.
        int rid = jtrans.receive();
        if (running) {
          Integer id = new Integer(rid);
          VirtualListener r = (VirtualListener) receiverTable.get(id);
          SocketChannel ch = jtrans.getNewSocketChannel();
          Socket socket = ch.socket();
          // A key with no registered listener is logged, and the received socket is closed.
          if (r == null) {
            if (logger.isLoggable(
                JeusMessage_Network._1019_LEVEL)) {
              logger.log(JeusMessage_Network._1019_LEVEL, JeusMessage_Network._1019, id);
            }
            closeSocket(socket);
            continue;
          } else {
            if (logger.isLoggable(JeusMessage_Network._1018_LEVEL)) {
              logger.log(JeusMessage_Network._1018_LEVEL, JeusMessage_Network._1018, new Object[]{socket, r.getId()});
            }
            executor.execute(new Dispatcher(r, socket));
          }
        } else {
          break;
        }
      } catch (IOException ioe) {
        // The error is printed every time but passed to failover only while running. The loop
        // continues either way.
        ioe.printStackTrace();
        if (running) {
          listener.failover(ioe, this);
        }
      }
    }
  }

  /**
   * Each step has its own try, so a failed shutdown still lets close run.
   */
  private void closeSocket(Socket socket) {
    try {
      socket.shutdownInput();
    } catch (IOException ioe) {
    }
    try {
      socket.shutdownOutput();
    } catch (IOException ioe) {
    }
    try {
      socket.close();
    } catch (IOException ioe) {
    }
  }
}
