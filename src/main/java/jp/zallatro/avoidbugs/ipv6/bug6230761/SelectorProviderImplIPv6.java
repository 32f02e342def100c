/*
 * Supplies the IPv6 datagram channel and selector classes as a SelectorProvider; only datagram
 * channels and selectors can be opened, while pipes and stream channels throw IOException.
 */
package jp.zallatro.avoidbugs.ipv6.bug6230761;

import java.io.IOException;
import java.net.ProtocolFamily;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Pipe;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelector;
import java.nio.channels.spi.SelectorProvider;

public class SelectorProviderImplIPv6 extends SelectorProvider {

    @Override
    public DatagramChannel openDatagramChannel() throws IOException {
        return new DatagramChannelImplIPv6(this);
    }

    @Override
    public DatagramChannel openDatagramChannel(ProtocolFamily family) throws IOException {
        // The protocol family is ignored; every datagram channel is the same IPv6 implementation.
        return new DatagramChannelImplIPv6(this);
    }

    @Override
    public Pipe openPipe() throws IOException {

        throw new IOException("Not implemented");
    }

    @Override
    public AbstractSelector openSelector() throws IOException {
        // Each call builds a new SelectorIPv6 rather than reusing SelectorIPv6.getInstance.
        return new SelectorIPv6(this);
    }

    @Override
    public ServerSocketChannel openServerSocketChannel() throws IOException {
        throw new IOException("Not implemented");
    }

    @Override
    public SocketChannel openSocketChannel() throws IOException {
        throw new IOException("Not implemented");
    }

}
