/*
 * Command-line client that exercises the dispatcher protocol over a plain TCP socket. connect()
 * sends a type-1 frame naming the handler id. Each doRequest() then sends a type-3 frame and
 * blocks until a type-5 reply arrives, which it prints. Every frame carries the magic value, the
 * type, this process id, the total length, the fragment count and one length-prefixed fragment.
 */
package jeus.util.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import jeus.util.CUtility;

public class TestClient implements TestConstant {
    private int port;
    private String hid;
    private Socket socket;
    private DataOutputStream out;
    private DataInputStream in;
    private int mypid;

    public TestClient(int lport, String hid) {
	this.port = lport;
	this.hid = hid;
	this.mypid = CUtility.thisProcessPID;
    }

    public void connect() throws Exception {
	this.socket = new Socket("testhost.example", port);
	this.out = new DataOutputStream(socket.getOutputStream());
	this.in = new DataInputStream(socket.getInputStream());

	out.writeInt(66595); // magic
	out.writeInt(1); // msg type
	out.writeInt(mypid);

	int tlen = 0;
	int fcount = 1;
	byte frag[] = hid.getBytes();
	int flen = frag.length;
	// The total length counts the three ints that follow plus the fragment bytes, so id "h1" gives
	// 12 + 2 = 14.
	tlen = 12 + flen;

	out.writeInt(tlen);
	out.writeInt(fcount); // fragcount
	out.writeInt(flen); // fragment length
	out.write(frag);
	out.flush();
    }

    public void doRequest(String msg) throws IOException {
	out.writeInt(66595); // magic
	out.writeInt(3); // msg type
	out.writeInt(mypid);

	int tlen = 0;
	int fcount = 1;
	byte frag[] = msg.getBytes();
	int flen = frag.length;
	tlen = 12 + flen;

	out.writeInt(tlen);
	out.writeInt(fcount); // fragcount
	out.writeInt(flen); // fragment length
	out.write(frag);
	out.flush();

	// After the opcode come three ints that match TestHandler's reply of 0, body length and 1, and
	// only the middle one is kept.
	int magic;

	magic = in.readInt();
	if (magic != 66595) {
	    close();
	    throw new IOException("magic error : " + magic);
	}

	int opcode = in.readInt();
	switch (opcode) {
	case 5 : // reply
	    break;
	default :
	    close();
	    throw new IOException("unknown opcode : " + opcode);
	}

	int len;
	len = in.readInt(); // skip
	len = in.readInt();
	in.readInt(); // skip

	// A zero or negative length closes the connection instead of allocating a buffer.
	if (len <= 0) {
	    close();
	    throw new IOException("invalid length : " + len);
	}

	byte buf[] = new byte[len];
	in.readFully(buf);

	System.out.println("SVRRPLY : " + new String(buf));

    }

    public void close() throws IOException {
	in.close();
	out.close();
	socket.close();
    }

    public static void main(String argv[]) throws Exception {

	// With one argument, that argument is the handler id and the port stays 8888. With two, the
	// first is the port (an unparsable value keeps 8888) and the second is the id.
	if (argv.length < 1) {
	    System.out.println("Usage : TestClient [port] handlerId");
	    System.exit(1);
	}

	int port = 8888;
	String hid = null;
	if (argv.length > 1) {
	    try {
		port = Integer.parseInt(argv[0]);
	    } catch (Exception e) {
		// ignore
	    }
	    hid = argv[1];
	} else {
	    hid = argv[0];
	}

	TestClient tc = new TestClient(port, hid);
	tc.connect();

	System.out.println("waiting 30 sec");
	Thread.sleep(30000);

	for (int i = 0; i < 10; i++) {
	    tc.doRequest("test message "+i);
	    Thread.sleep(1000);
	}
	tc.close();
    }
}
