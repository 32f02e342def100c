/*
 * Implements the socket-level operations behind DatagramSocketIPv6 by passing the FileDescriptor
 * it creates to WinsockIPv6 native calls. The constructor creates the native UDP socket once, bind
 * records the local port and address only after the native bind reports success, and receive and
 * send copy payloads between DatagramPackets and exactly sized arrays. getOption and setOption map
 * address reuse and buffer sizes onto native SOL_SOCKET calls, and getOption also answers the
 * bound address from bindAddress. TTL, peek and multicast methods keep no state: those returning a
 * value return 0 and the rest do nothing.
 */
package jp.zallatro.avoidbugs.ipv6.bug6230761;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.DatagramPacket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * Implementation of DatagramSocket class on Winsock (IPv6 support)
 */
public class DatagramSocketImplIPv6 extends DatagramSocketImpl {

    /** バインドしたアドレス (SO_BINDADDR) */
    private InetAddress bindAddress;
    
    public DatagramSocketImplIPv6() throws SecurityException, IllegalArgumentException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException, NoSuchFieldException {
        super();
        try {
            create();
            // A port of -1 marks the socket unbound until bind succeeds. create logs its own
            // failures rather than throwing, so fd may stay null and later native calls then fail
            // inside WinsockIPv6.
            this.localPort = -1;
        } catch (Exception e) {
            IPv6Logger.IPV6.severe("got an unexpected exception" + e);
        }
    }

    public FileDescriptor getFD() {
        return this.fd;
    }

    /**
     * locate socket in InternetSocketAddress(host,port)
     * 
     * @throws SocketException
     */
    @Override
    protected void bind(int port, InetAddress addr) throws SocketException {
        // addr must be an Inet6Address, because WinsockIPv6.bind casts it. A failed native bind
        // throws SocketException; any other failure is only logged.
        InetSocketAddress sockaddr = new InetSocketAddress(addr, port);
        try {
            if (WinsockIPv6.bind(this.fd, sockaddr) != 0) {
                throw new SocketException("bind failed:" + sockaddr);
            }
            // State is recorded only after a zero native result, so a failed bind leaves localPort
            // at -1 and bindAddress null.
            this.localPort = port;
            this.bindAddress = addr;
        } catch (SocketException e) {
            throw e;
        } catch (Exception e) {
            IPv6Logger.IPV6.severe("got an unexpected exception" + e);
        }
    }

    /**
     * close socket
     */
    @Override
    protected void close() {

        WinsockIPv6.close(this.fd);
    }

    /**
     * Create DatagramSocket
     */
    @Override
    protected void create() throws SocketException {
        // The null check makes create idempotent: the constructor calls it, and any later call
        // keeps the first socket.
        if (this.fd != null) {
            return;
        }
        try {
            this.fd = WinsockIPv6.newFD(WinsockIPv6.SOCK_DGRAM, WinsockIPv6.IPPROTO_UDP);
        } catch (Exception e) {
            IPv6Logger.IPV6.severe("got an unexpected exception" + e);
        }
    }

    @Override
    protected byte getTTL() throws IOException {
        return 0;

    }

    @Override
    protected int getTimeToLive() throws IOException {
        return 0;
    }

    @Override
    protected void join(InetAddress addr) throws IOException {

    }

    @Override
    protected void joinGroup(SocketAddress addr, NetworkInterface inf) throws IOException {
    }

    @Override
    protected void leave(InetAddress addr) throws IOException {
    }

    @Override
    protected void leaveGroup(SocketAddress addr, NetworkInterface inf) throws IOException {
    }

    @Override
    protected int peek(InetAddress addr) throws IOException {
        return 0;
    }

    @Override
    protected int peekData(DatagramPacket packet) throws IOException {
        return 0;
    }

    /**
     * receive packet.
     */
    @Override
    protected void receive(DatagramPacket packet) throws IOException {
        // The receive array is sized from the packet's length, so a packet offering 1500 bytes
        // gives the native call a 1500-byte array.
        byte[] data = new byte[packet.getLength()];
        try {
            DatagramPacket result = WinsockIPv6.recvfrom(this.fd, data);
            // setData swaps in the exactly sized array from recvfrom, so the caller's own array is
            // left untouched and the packet length becomes the received count with offset 0.
            packet.setData(result.getData());
            packet.setSocketAddress(result.getSocketAddress());
        } catch (Exception e) {
            IPv6Logger.IPV6.severe("got an unexpected exception" + e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * send packet.
     */
    @Override
    protected void send(DatagramPacket packet) throws IOException {
        byte[] data = new byte[packet.getLength()];
        // Only the window starting at offset for length bytes is sent; for offset 10 and length
        // 20, bytes 10 to 29 are copied.
        System.arraycopy(packet.getData(), packet.getOffset(), data, 0, data.length);
        InetSocketAddress address = (InetSocketAddress)packet.getSocketAddress();
        int result = -1;
        try {
            result = WinsockIPv6.sendto(this.fd, address, data);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
        // A negative native result becomes an IOException; zero or more counts as sent.
        if (result < 0) {
            throw new IOException("datagram packet send failed");
        }
    }

    @Override
    protected void setTTL(byte ttl) throws IOException {
    }

    @Override
    protected void setTimeToLive(int ttl) throws IOException {
    }

    // level 65535 (0xffff) は SOL_SOCKET
    @Override
    public Object getOption(int opt) throws SocketException {
        Object result = null;
        int iResult = -1;
        // Option ids outside these four cases return null.
        switch (opt) {
        case SO_BINDADDR:
            result = this.bindAddress;
            break;
        case SO_REUSEADDR:
            iResult = WinsockIPv6.getsockopt(this.fd, 65535, 4);
            // Any non-zero value reads as true, including the -1 that WinsockIPv6.getsockopt
            // returns when it cannot read the handle.
            if (iResult != 0) {
                result = new Boolean(true);
            } else {
                result = new Boolean(false);
            }
            break;
        case SO_SNDBUF:
            iResult = WinsockIPv6.getsockopt(this.fd, 65535, 4097);
            // Buffer sizes come back as the raw native integer, -1 included.
            result = new Integer(iResult);
            break;
        case SO_RCVBUF:
            iResult = WinsockIPv6.getsockopt(this.fd, 65535, 4098);
            result = new Integer(iResult);
            break;
        }
        return result;
    }

    @Override
    public void setOption(int opt, Object val) throws SocketException {
        int iVal = 0;
        switch (opt) {
        case SO_REUSEADDR:
            // true is written as -1 and false as 0; getOption reads any non-zero value back as
            // true.
            iVal = (Boolean)val ? -1 : 0;
            WinsockIPv6.setsockopt(this.fd, 65535, 4, iVal);
            break;
        case SO_SNDBUF:
            // The value must be an Integer; null or another type throws on the cast or unboxing,
            // and option ids outside these three cases are ignored.
            iVal = (Integer)val;
            WinsockIPv6.setsockopt(this.fd, 65535, 4097, iVal);
            break;
        case SO_RCVBUF:
            iVal = (Integer)val;
            WinsockIPv6.setsockopt(this.fd, 65535, 4098, iVal);
            break;
        }
    }

}
