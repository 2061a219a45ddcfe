package jeus.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import jeus.util.cnet.DestinationNotFoundException;
import jeus.util.cnet.SockPassConstants;
import jeus.util.properties.JeusNetProperties;

/**
 * A client-side class providing network transmission utilities for delegating
 * the connection to another socket server.
 * <p>
 *<strong>Pros</strong>
 *  <ul>
 *   <li>only one socket is needed for several connections</li>
 *   <li>sending fragmented data is possible</li>
 *   <li>easily parsing the high level socket protocol</li>
 *   <li>easily sending a packet to the specified receiver</li>
 *   <li>easily sending the multiple data to the receivers</li>
 *   <li>connectless or not</li>
 *  </ul>
 *<strong>Cons</strong>
 *   <li>sending data needs some copies</li>
 * </ul>
 * <p>
 *<strong>How to Use SocketProxy</strong>
 * <pre class="prettyprint">
 *  public class Sender {
 *      static public void main(String argv[]) {
 *          String host = "<dispatcher server host>";
 *          int port = <dispatcher server port>;
 *          String id = "<virtual listener id>";
 *          Socket socket = null;
 *          try {
 *              socket = SocketProxy.getConnection(host, port, id, 20000);
 *              byte []data = (host + ":" + port + ":" + id).getBytes();
 *              socket.getOutputStream().write(data);
 *              socket.close();
 *          } catch (UnknownHostException ue) {
 *              System.out.println("도대체 어디야?");
 *          } catch (DestinationNotFoundException de) {
 *              System.out.println("니가 지정한 " + id +
 *                                 "는 여기에 없다구.");
 *          } catch (IOException ie) {
 *              System.out.println("입출력 오류가 발생했습니다.");
 *          }
 *      }
 *  }
 *  
 *  public class Receiver {
 *      public Receiver(String host, int port, String id) {
 *          if (JeusNetUtil.register(host, port, id, false, 5, 
 *                  new JeusNetUtil.LiteHandlerFactory(this), 5) == null) {
 *              System.out.println("니 주소(DispatcherServer) 를 제대로 밀해봐,");
 *              System.exit(1);
 *          }
 *      }
 *      
 *      public void handle(Socket socket) {
 *          byte toReceive[] = new byte[255];
 *          try {
 *              socket.getInputStream().read(toReceive);
 *              System.out.println("예 받았습니다 --" + new String(toReceive));
 *          } catch (IOException ie) {
 *              System.out.println("입출력 오류가 발생했습니다.");
 *          }
 *      }
 *      
 *      static public void main(String argv[]) {
 *          String host = "<dispatcher server host>";
 *          int port = <dispatcher server port>;
 *          String id = "<virtual listener id>";
 *          receiver = new Receiver(host, port, id);
 *      }
 *  }
 * </pre>
 * @see JeusNetUtil
 */
public class SocketProxy implements SockPassConstants {
    /**
     * This method makes a physical connection with the specified method
     * parameters and returns the connected socket to the given id.
     *
     * @param  host     the name of the host.
     * @param  port     the port number of the host.
     * @param  id     the socket ID of the system.
     * @param  connTimeout   connection timeout value in milliseconds.
     * @param  useSystemProperties   if true, the passive mode, this param
     *                cannot be set to false, useSystemProperties is set true.
     * @return Socket the connected socket.
     * @exception UnknownHostException can not find the host
     * @exception DestinationNotFoundException can not find the specified dest
     * @exception IOException if IO error occurs.
     *
     * @see #getConnection(String, int, String, int, boolean, int)
     * @see Socket#connect(SocketAddress, int)
     * @see Socket#close()
     */
    public static Socket getConnection(String host, int port, int id,
                                       int connTimeout,
                                       boolean useSystemProperties)
            throws UnknownHostException, IOException, InterruptedIOException {
        
        // The int id is sent as its decimal string, e.g. 42 becomes "42"; the reply wait defaults
        // to 20000 ms.
        return getConnection(host, port, id + "", connTimeout,
                             useSystemProperties, JeusNetProperties.DEFAULT_SOTIMEOUT);
    }
    
    /**
     * This method makes a physical connection with the specified method
     * parameters and returns the connected socket to the given id.
     *
     * @param  host     the name of the host.
     * @param  port     the port number of the host.
     * @param  id     the socket ID of the system.
     * @param  connTimeout   connection timeout value in milliseconds.
     * @param  useSystemProperties   if true, the passive mode, this param
     *                cannot be set to false, useSystemProperties is set true.
     * @param  soTimeout     socket timeout value in milliseconds.
     * @return Socket the connected socket.
     * @exception UnknownHostException can not find the host
     * @exception DestinationNotFoundException can not find the specified dest
     * @exception IOException if IO error occurs.
     *
     * @see #getConnection(String, int, int, boolean)
     * @see #getConnection(String, int, String, int, boolean, int)
     * @see Socket#connect(SocketAddress, int)
     * @see Socket#close()
     */
    public static Socket getConnection(String host, int port, int id,
                                       int connTimeout,
                                       boolean useSystemProperties,
                                       int soTimeout)
            throws UnknownHostException, IOException, InterruptedIOException {
        // Same as the int overload above, with the caller's reply timeout.
        return getConnection(host, port, id + "", connTimeout,
                             useSystemProperties, soTimeout);
    }
    
    /**
     * This method makes a physical connection and returns the connected socket
     * to the given id.
     *
     * @param  host     the name of the host.
     * @param  port     the port number of the host.
     * @param  id     the socket ID of the system.
     * @param  connTimeout   connection timeout value in milliseconds.
     * @return Socket the connected socket.
     * @exception UnknownHostException can not find the host
     * @exception DestinationNotFoundException can not find the specified dest
     * @exception IOException if IO error occurs.
     *
     * @see #getConnection(String, int, int, int, boolean)
     * @see #getConnection(String, int, String, int, boolean, int)
     * @see Socket#connect(SocketAddress, int)
     * @see Socket#close()
     */
    public static Socket getConnection(String host, int port, int id,
                                       int connTimeout)
            throws UnknownHostException, IOException, InterruptedIOException {
        // Always uses system properties and a 20000 ms reply timeout.
        return getConnection(host, port, id, connTimeout, true, JeusNetProperties.DEFAULT_SOTIMEOUT);
    }
    
    /**
     * This method makes a physical connection and returns the connected socket
     * to the given id.
     *
     * @param  host     the name of the host.
     * @param  port     the port number of the host.
     * @param  id     the socket ID of the system.
     * @param  connTimeout   connection timeout value in milliseconds.
     * @param  soTimeout     socket timeout value in milliseconds.
     * @return Socket the connected socket.
     * @exception UnknownHostException can not find the host
     * @exception DestinationNotFoundException can not find the specified dest
     * @exception IOException if IO error occurs.
     *
     * @see #getConnection(String, int, int, int, boolean)
     * @see #getConnection(String, int, String, int, boolean, int)
     * @see Socket#connect(SocketAddress, int)
     * @see Socket#close()
     */
    public static Socket getConnection(String host, int port, int id,
                                       int connTimeout,
                                       int soTimeout)
            throws UnknownHostException, IOException, InterruptedIOException {
        // Always uses system properties.
        return getConnection(host, port, id, connTimeout, true, soTimeout);
    }
    
    /**
     * This method makes a physical connection with the specified method
     * parameters and returns the connected socket to the given id.
     *
     * @param  host     the name of the host.
     * @param  port     the port number of the host.
     * @param  id     the socket ID of the system.
     * @param  connTimeout   connection timeout value in milliseconds.
     * @param  useSystemProperties   if true, the passive mode, this param
     *                cannot be set to false, useSystemProperties is set true.
     * @return Socket the connected socket.
     * @exception UnknownHostException can not find the host
     * @exception DestinationNotFoundException can not find the specified dest
     * @exception IOException if IO error occurs.
     *
     * @see Socket#connect(SocketAddress, int)
     * @see Socket#close()
     */
    private static Socket getConnection(String host, int port, String id,
                                       int connTimeout, 
                                       boolean useSystemProperties,
                                       int soTimeout)
            throws UnknownHostException, IOException, InterruptedIOException {
        // connTimeout bounds only the physical connect; the handshake below is bounded by
        // soTimeout.
        Socket socket =
                JeusNetUtil.getSocket(host, port, connTimeout,
                                      useSystemProperties);
        // The caller's read timeout is saved so soTimeout applies only to the one-byte reply, and
        // it is restored on success.
        int beforeSoTimeout, ret;
        try {
            beforeSoTimeout = socket.getSoTimeout();
            socket.setSoTimeout(soTimeout);
            OutputStream out = socket.getOutputStream();
            // Request type 100 carries the id string to the dispatcher.
            byte[] toSend = jeus.util.cnet.SocketProxy.makePacket((byte) 100, id);
            out.write(toSend);
            out.flush();
            InputStream in = socket.getInputStream();
            // One reply byte decides the outcome: 1 accepts, 2 or 100 means not found, and anything
            // else fails, including -1 at end of stream. If no byte arrives within soTimeout, a
            // SocketTimeoutException propagates, and the socket is closed first.
            ret = in.read();
        } catch (IOException e) {
            closeSocket(socket);
            throw e;
        }
        switch (ret) {
            case 1 :
                // Only this path returns the socket, and from here the caller owns it.
                socket.setSoTimeout(beforeSoTimeout);
                return socket;
            case 2 :
                // do nothing
            case 100 :
                // Reached for both reply 2, which falls through, and reply 100.
                closeSocket(socket);
                throw new DestinationNotFoundException("destination not found."
                        + " host = " + host + ", port = " + port + ", id = "
                        + id);
            default :
                closeSocket(socket);
                throw new IOException("connection failed. id = " + id);
        }
    }
    
    /**
     * Each step has its own try so one failure does not skip the rest, and nothing thrown here can
     * replace the exception the caller is about to throw.
     */
    private static void closeSocket(Socket socket) {
        try {
            socket.shutdownInput();
        } catch (Exception e) {
            // ignore
        }
        try {
            socket.shutdownOutput();
        } catch (Exception e) {
            // ignore
        }
        try {
            socket.close();
        } catch (Exception e) {
            // ignore
        }
    }
}
