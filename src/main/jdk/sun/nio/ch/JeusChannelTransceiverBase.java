/*
 * This project's own class, compiled into java.base with --patch-module (see README): gives
 * JeusTransceiver the descriptor of a JDK socket channel.
 */
package sun.nio.ch;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public class JeusChannelTransceiverBase {
    protected InetSocketAddress remoteAddr;
    protected InetSocketAddress localAddr;

    /** The channel being sent, held until the send is over. */
    private SocketChannel channel;

    protected int getChannelFd(SocketChannel channel) {
        return ((SelChImpl) channel).getFDVal();
    }

    protected void setChannel(SocketChannel channel) {
        this.channel = channel;
    }

    /** The JDK's SocketChannel implementation class. */
    protected static Class getChannelClass() {
        return SocketChannelImpl.class;
    }
}
