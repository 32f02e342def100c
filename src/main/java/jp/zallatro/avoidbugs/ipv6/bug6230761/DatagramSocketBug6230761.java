/*
 * A DatagramSocket that passes all construction to its superclass and changes only bind, so
 * binding an already bound socket returns quietly.
 */
package jp.zallatro.avoidbugs.ipv6.bug6230761;

import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * DatagramSocket that ignores bind requests once it is bound.
 */
public class DatagramSocketBug6230761 extends DatagramSocket {

    public DatagramSocketBug6230761() throws SocketException {
        super();
    }

    public DatagramSocketBug6230761(DatagramSocketImpl impl) {
        super(impl);
    }

    public DatagramSocketBug6230761(SocketAddress bindaddr) throws SocketException {
        super(bindaddr);
    }

    /**
     * バインド済みの場合は何もしない
     */
    @Override
    public synchronized void bind(SocketAddress addr) throws SocketException {
        // DatagramSocket.bind would otherwise throw on a second bind; here any address given after
        // binding is ignored.
        if (isBound()) {
            return;
        }
        super.bind(addr);
    }
}
