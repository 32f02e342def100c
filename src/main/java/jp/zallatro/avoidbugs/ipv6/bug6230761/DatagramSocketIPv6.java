/*
 * A DatagramSocket subclass whose constructors only forward to DatagramSocket and add no behaviour
 * of their own.
 */
package jp.zallatro.avoidbugs.ipv6.bug6230761;

import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * DatagramSocket class (IPv6 support)
 */
public class DatagramSocketIPv6 extends DatagramSocket {

    public DatagramSocketIPv6() throws SocketException {
        super();
    }

    /**
     * DatagramChannelImplIPv6 uses this form to wrap a DatagramSocketImplIPv6, so socket calls
     * reach that impl and its native handle.
     */
    public DatagramSocketIPv6(DatagramSocketImpl impl) {
        super(impl);
    }

    public DatagramSocketIPv6(SocketAddress bindaddr) throws SocketException {
        super(bindaddr);
    }

    public DatagramSocketIPv6(int port, InetAddress laddr) throws SocketException {
        super(port, laddr);
    }

    public DatagramSocketIPv6(int port) throws SocketException {
        super(port);
    }

}
