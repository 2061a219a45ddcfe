/*
 * Test handler that registers with a listener and then serves client sockets passed to it. The
 * constructor connects, wraps the connection in a JeusTransceiver and sends a type-2 frame
 * carrying "handler-" plus the process id. run() then loops: it receives each passed socket and
 * serves it to completion before taking the next. A client may send type-3 messages, each echoed
 * back in a type-5 reply, until a type-4 frame or an error ends that client.
 */
package jeus.util.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import jeus.util.CUtility;

public class TestHandler extends Thread implements TestConstant {
    private int serverPort;
    private Socket socket;
    private JeusTransceiver strans;

    private String handlerId;
    private int mypid;

    public TestHandler(int lport) throws IOException {
	serverPort = lport;
	this.socket = new Socket("testhost.example", serverPort);
	this.strans = new JeusTransceiver(socket, -1);
	this.mypid = CUtility.thisProcessPID;
	handlerId = "handler-" + mypid;
	System.out.println("HANDLER: " + "id = " + handlerId);
	connect();
    }

    private void connect() throws IOException {
	DataOutputStream out = new DataOutputStream(socket.getOutputStream());

	out.writeInt(66595); // magic
	out.writeInt(2); // opcode
	out.writeInt(mypid);

	int tlen = 0;
	int fcount = 1;
	byte frag[] = handlerId.getBytes();
	int flen = frag.length;
	// For id "handler-1234", which is 12 bytes, the total length is 12 + 12 = 24.
	tlen = 12 + flen;

	out.writeInt(tlen);
	out.writeInt(fcount); // fragcount
	out.writeInt(flen); // fragment length
	out.write(frag);

	out.flush();
    }

    private void handle(Socket client) {
	try {
	    final DataInputStream in = new DataInputStream(client
		    .getInputStream());
	    final DataOutputStream out = new DataOutputStream(client
		    .getOutputStream());

	    while (true)
	    {
		int magic;

		magic = in.readInt();
		if (magic != 66595)
		    throw new Exception("magic error : " + Integer.toHexString(magic));

		int opcode = in.readInt();
		int peer_pid = in.readInt();
		// Total length and fragment count are only logged, and opcode 3 reads a single fragment
		// using its own length int.
		int totalLength = in.readInt();
		int fcount = in.readInt();

		System.out.println(socket + "tlen = " + totalLength
			+ ", fragcount = " + fcount + ", peer_pid = " + peer_pid);

		byte buf[] = null;
		String msg = null;

		int flen = 0;

		switch (opcode) {
		// message
		case 3:
		    flen = in.readInt();
		    buf = new byte[flen];
		    in.readFully(buf);
		    msg = new String(buf);
		    System.out.println("CLIMSG : " + msg);

		    // send return message
		    out.writeInt(66595);
		    out.writeInt(5); // msg type
		    out.writeInt(0);
		    // The reply puts 0 in the pid slot and the message length in the total-length slot,
		    // which is where TestClient takes the body length from.
		    out.writeInt(msg.getBytes().length);
		    out.writeInt(1);
		    out.write(msg.getBytes());
		    out.flush();
		    break;

		// close
		case 4:
		    System.out.println("CLIMSG : close request");
		    try {
			// Returning hands control back to run(), which waits for the next passed socket.
			client.close();
			client = null;
			return;
		    } catch (Exception e) {
			e.printStackTrace();
		    }
		    return;

		default:
		    throw new Exception("unknown opcode : " + opcode);
		}
	    }

	} catch (Exception e) {
	    // A bad header, an unknown opcode or a read error ends only this client, and run() keeps
	    // receiving.
	    e.printStackTrace();
	    try {
		if (client != null)
		    client.close();
	    } catch (Exception e2) {
		e2.printStackTrace();
	    }
	}
    }

    public void run() {
	try {
	    Socket client = null;
	    while (true) {
		// An exception from receive or getNewSocket ends the loop and the thread.
		strans.receive();
		client = strans.getNewSocket();
		handle(client);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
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
	TestHandler tl = new TestHandler(port);
	tl.start();
    }
}
