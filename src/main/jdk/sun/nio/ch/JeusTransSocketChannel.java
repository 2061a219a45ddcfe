/*
 * This project's own class, compiled into java.base with --patch-module (see README): a connected
 * SocketChannel on a descriptor that was passed from another process.
 */
package sun.nio.ch;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.channels.spi.SelectorProvider;

public class JeusTransSocketChannel extends SocketChannelImpl {
    public JeusTransSocketChannel(SelectorProvider provider, FileDescriptor fd, InetSocketAddress remote)
            throws IOException {
        super(provider, Net.isIPv6Available() ? StandardProtocolFamily.INET6 : StandardProtocolFamily.INET, fd, remote);
    }
}
