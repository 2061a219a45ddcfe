/*
 * Runs one selector thread that accepts connections, attaches a JNBBuffer to each channel and
 * reads into it until a request is ready. handleRequest then takes the channel out of the
 * selector, makes it blocking and hands the buffer to the handler for its opcode. It queues the
 * buffer on regList, which process drains after each pass to register the channel for reads again.
 */
package jeus.util.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Vector;

import jeus.util.concurrent50.concurrent.Executor;
import jeus.util.message.JeusMessage_Network;
import jeus.util.properties.JeusNetProperties;

/**
 * Dispatcher Socket들의 활동을 감시하고 Request 를 적절한 Handler 로 연결해 주는 클래스
 * SocketDispatcher가 가지는 모든 기능을 모듈로 제공한다. SocketDispatcher를 이용할 경우
 * 종료시에는 destroy()를 통해 소스 상의 연결만 깨어서 Stop 시켜야 한다.
 */

class ActiveDispatcher
        extends AbstractActiveDispatcher {

    private Vector regList;

    private ServerSocketChannel serverSocketChannel;

    private Selector selector;

    ActiveDispatcher(Executor executor, int listenport, int backlog,
                             boolean enableSSL, int sslPort,
                             SocketDispatcherListener listener)
            throws IOException {
        super(executor, listenport, backlog,enableSSL, sslPort, listener);
    }

    protected void initSocket()
            throws IOException {
        //객체들 겍체 생성
        regList = new Vector();
        //Must be non blocking..
        selector = Selector.open();
        // The channel must be non-blocking before it is registered with a selector; register
        // throws otherwise.
        serverSocketChannel = ServerSocketChannel.open();
        serverSocketChannel.configureBlocking(false);

        //서버상의 모든 인터페이스에 Bind
        ServerSocket cServerSocket = serverSocketChannel.socket();
        if(JeusNetProperties.REUSE_ADDRESS != null) {
            // Boolean.valueOf treats only "true", in any case, as true; a null property leaves the
            // socket's default.
            cServerSocket.setReuseAddress(Boolean.valueOf(JeusNetProperties.REUSE_ADDRESS).booleanValue());
        }

        // Port only, so the socket binds to the wildcard address. Port 0 lets the system pick one,
        // which getPort then reports.
        InetSocketAddress localAddr = new InetSocketAddress(listenport);

        try {
            cServerSocket.bind(localAddr, backlog);
        } catch (IOException ex) {
            if(logger.isLoggable(JeusMessage_Network._1030_LEVEL))
                logger.log(JeusMessage_Network._1030_LEVEL, JeusMessage_Network._1030, localAddr, ex);
            // Rethrown so the constructor fails before the dispatch thread starts; what was opened
            // is closed first.
            serverSocketChannel.close();
            selector.close();
            throw ex;
        }

        serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);

        if(logger.isLoggable(JeusMessage_Network._1003_LEVEL))
            logger.log(JeusMessage_Network._1003_LEVEL, JeusMessage_Network._1003, Integer.toString(listenport));
    }

    protected void destroyInternal() {
        try {
            //서버소켓채널 종료
            selector.wakeup();
            this.serverSocketChannel.close();
            selector.close();

            //버퍼 해제
            JNBBuffer[] buffers = (JNBBuffer[])JNBBuffer.bufferList.toArray(new JNBBuffer[0]);
            for (int i = 0; i < buffers.length; i++) {
                JNBBuffer buffer = buffers[i];
                buffer.destroy();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void run() {
        while(running) {
            try {
                selector.select();
                if (!running) break;

                Iterator it = selector.selectedKeys().iterator();
                process(it);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                listener.failover(ioe, this);
            }
    	}
    }

    private void process(Iterator it)
            throws IOException {
        while(it.hasNext()) {
            SelectionKey key = (SelectionKey)it.next();

            //WorkAround:::: key is NULL
            if (key == null)
                continue;

            if (key.isAcceptable()) {
                ServerSocketChannel ssc = (ServerSocketChannel)key.channel();
                SocketChannel sc = ssc.accept();

                sc.configureBlocking(false);

                //Assign JNBBuffer  to SocketChannel
                JNBBuffer buf = new JNBBuffer(sc, this);
                sc.register(selector, SelectionKey.OP_READ, buf);

            } else if (key.isReadable()) {
                JNBBuffer buf = (JNBBuffer)key.attachment();

                boolean ready = false;
                try {
                    // Only a true result hands the buffer on; false leaves the key registered, so
                    // later reads reach the same buffer.
                    ready = buf.readData();
                } catch (IOException ioe) {
                    // A read failure is logged only when the buffer has ids; the buffer is then
                    // destroyed and ready stays false.
                    if (buf.getId().size() > 0) {
                        if(logger.isLoggable(JeusMessage_Network._1004_LEVEL))
                            logger.log(JeusMessage_Network._1004_LEVEL, JeusMessage_Network._1004, buf.getSocketChannel(),ioe);
                    }
                    buf.destroy();
                }

                if (ready){
                    SocketChannel sc = buf.getSocketChannel();
                    try {
                        handleRequest(buf);
                    } catch (IOException ioe) {
                        buf.destroy();
                        sc.close();
                        // handleRequest queued it for re-registration; a closed channel can't be.
                        regList.remove(buf);
                    }
                    // Runs whether or not handleRequest threw.
                    buf.reset();
                }
            }
            // Keys stay in the selected set until removed, so skipping this would process the key
            // again on the next pass.
            it.remove();
        }

        // Flushes keys cancelled in handleRequest out of the selector; registering a channel whose
        // cancelled key is still pending throws CancelledKeyException.
        selector.selectNow();

        // Drained under the list's lock: each queued buffer's channel is switched back to
        // non-blocking and registered for reads with the same buffer attached.
        synchronized (regList) {
            while(regList.size() != 0) {
                JNBBuffer b = (JNBBuffer)regList.remove(0);
                SocketChannel sc = b.getSocketChannel();
                sc.configureBlocking(false);
                sc.register(selector, SelectionKey.OP_READ, b);
            }
        }
    }

    private void handleRequest(JNBBuffer buf)
            throws IOException {
        //Dispatch to Handler
        int opcode = buf.getOpcode();

        try {
        DispatcherRequestHandler handler
                = handlerFactory.getHandler(opcode);

        if (handler == null) {
            if(logger.isLoggable(JeusMessage_Network._1002_LEVEL))
                logger.log(JeusMessage_Network._1002_LEVEL, JeusMessage_Network._1002, Integer.toHexString(opcode));

            return;
        }

        SocketChannel sc = buf.getSocketChannel();

        // The key is cancelled and the channel made blocking so the handler works on it outside
        // the selector; process undoes both through regList.
        sc.keyFor(selector).cancel();
        sc.configureBlocking(true);

        handler.handleRequest(buf);

        } finally {
        // Opcode 100 is the one value not queued, so its channel stays out of the selector after
        // the handler returns. All other opcodes are queued, even when the handler throws.
        if (opcode != 100)
            regList.add(buf);
        }
    }

    public Executor getExecutor() {
        return this.executor;
    }

    public String getDispatcherName() {
        return "<ActiveDispatcher>";
    }

    void removeListenerById(Object[] id, JNBBuffer buffer) {
        receiverTable.unregister(id, buffer);
    }

    public int getPort() {
        return this.serverSocketChannel.socket().getLocalPort();
    }

    public String getHostAddress() {
        return this.serverSocketChannel.socket().getInetAddress().getHostAddress();
    }
}
