/*
 * Single-threaded test listener that accepts TCP connections and routes each one by its first
 * frame. A type-2 frame registers the connection under a handler id as a JeusTransceiver. A type-1
 * frame looks that id up and passes the client socket to that handler through its transceiver.
 * Each connection is fully handled on the accepting thread before the next accept.
 */
package jeus.util.net;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import jeus.util.CUtility;

public class TestListener extends Thread implements TestConstant {
    private int port;
    private boolean running;
    /**
     * Maps each handler id to the transceiver on that handler's connection, and a repeated id
     * replaces the earlier entry.
     */
    private Hashtable handlerList; 
    private int mypid = CUtility.thisProcessPID;

    public TestListener(int lport) {
	port = lport;
	running = true;
	handlerList = new Hashtable(); 
    }

    private void handle(Socket socket) {
	try {
	    DataInputStream in = new DataInputStream(socket.getInputStream());
	    int magic;

	    magic = in.readInt();
	    if (magic != 66595)
		throw new Exception("magic error : "
			+ Integer.toHexString(magic));

	    int opcode = in.readInt();
	    int peer_pid = in.readInt();
	    int totalLength = in.readInt();
	    int fcount = in.readInt();

	    System.out.println(socket + "tlen = " + totalLength
		    + ", fragcount = " + fcount);

	    byte buf[] = null;
	    String handlerId = null;
	    JeusTransceiver st = null;

	    int flen = 0;

	    switch (opcode) {
	    // handler register
	    case 2:
		flen = in.readInt();
		buf = new byte[flen];
		in.readFully(buf);
		handlerId = new String(buf);
		// The handler's socket is not closed here, because it stays in use inside the transceiver
		// stored in the table.
		st = new JeusTransceiver(socket, peer_pid);
		handlerList.put(handlerId, st);
		break;

	    // client open: pass the socket to the handler
	    case 1:
		flen = in.readInt();
		buf = new byte[flen];
		in.readFully(buf);
		handlerId = new String(buf);
		st = (JeusTransceiver) handlerList.get(handlerId);
		if (st == null)
		    throw new Exception("no such handler : " + handlerId);
		// Once the socket has been sent it is closed on this side. If sendSocket fails, the catch
		// block closes it instead.
		st.sendSocket(socket, port);
		socket.close();
		break;

	    default:
		throw new Exception("unknown opcode : " + opcode);
	    }

	} catch (Exception e) {
	    // Any error, including an unknown handler id for type 1, closes only the connection being
	    // handled.
	    e.printStackTrace();
	    try {
		socket.close();
	    } catch (Exception e2) {
		e2.printStackTrace();
	    }
	    return;
	}
    }

    public void run() {
	System.out.println("[TestListener] started");
	Socket socket = null;
	ServerSocket serverSocket = null;

	try {
	    serverSocket = new ServerSocket(port);
	    while (running) {
		try {
		    socket = serverSocket.accept();
		    if (!running) {
			break;
		    }

		    handle(socket);

		} catch (Throwable t) {
		    // Any throwable from accept or from handling closes the server socket, which is then
		    // rebound on the same port before the loop continues.
		    t.printStackTrace();
		    try {
			serverSocket.close();
		    } catch (Throwable t2) {
			// Nothing
		    }
		    serverSocket = new ServerSocket(port);
		}
	    }
	    serverSocket.close();
	} catch (Exception e) {
	    e.printStackTrace();
	}
	System.out.println("[TestListener] shutdowned");
    }

    public static void main(String argv[]) throws Exception {
	int port = 8888;
	if ((argv != null) && (argv.length > 0)) {
	    try {
		port = Integer.parseInt(argv[0]);
	    } catch (Exception e) {
		// ignore
	    }
	}
	TestListener tl = new TestListener(port);
	tl.start();
    }
}
