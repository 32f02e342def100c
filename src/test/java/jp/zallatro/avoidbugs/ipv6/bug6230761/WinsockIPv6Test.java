/*
 * Drives the WinsockIPv6 natives directly on three UDP sockets bound to ::1. One is made as a
 * FileDescriptor and two as int handles, and the natives return status or byte counts rather than
 * throwing. It checks that a connected socket filters senders, and what select, recvfrom, the
 * blocking switch and closesocket return.
 */
package jp.zallatro.avoidbugs.ipv6.bug6230761;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The Winsock layer on OS sockets, on ::1.
 */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class WinsockIPv6Test {

    @Test
    void nativesActOnTheOSSocket() throws Exception {
        // The raw 16-byte ::1 address that the int-handle overloads expect.
        byte[] loopback = InetAddress.getByName("::1").getAddress();
        FileDescriptor a = WinsockIPv6.newFD(WinsockIPv6.SOCK_DGRAM, WinsockIPv6.IPPROTO_UDP);
        int b = WinsockIPv6.createSocket(WinsockIPv6.SOCK_DGRAM, WinsockIPv6.IPPROTO_UDP);
        int c = WinsockIPv6.createSocket(WinsockIPv6.SOCK_DGRAM, WinsockIPv6.IPPROTO_UDP);
        assertEquals(0, WinsockIPv6.bind(a, new InetSocketAddress("::1", 43001)));
        assertEquals(0, WinsockIPv6.bind(b, 43002, loopback, 0));
        assertEquals(0, WinsockIPv6.bind(c, 43003, loopback, 0));

        // Once b is connected to a, what c sends it is dropped.
        assertEquals(0, WinsockIPv6.connect(b, 43001, loopback));
        // sendto reports all 4 bytes sent even though b discards them.
        assertEquals(4, WinsockIPv6.sendto(c, 43002, loopback, 0, "drop".getBytes()));
        // Null data is an empty datagram.
        assertEquals(0, WinsockIPv6.sendto(WinsockIPv6.getFDVal(a), 43002, loopback, 0, null));
        int[] ops = {SelectionKey.OP_READ | SelectionKey.OP_WRITE};
        // select counts each set the socket is ready in.
        assertEquals(2, WinsockIPv6.select(new int[] {b}, ops, -1));
        assertEquals(SelectionKey.OP_READ | SelectionKey.OP_WRITE, ops[0]);
        IPv6AddressBean sender = new IPv6AddressBean();
        // recvfrom returns the 0-byte datagram from a and fills the bean with its sender.
        assertEquals(0, WinsockIPv6.recvfrom(b, sender, new byte[10]));
        assertEquals(new InetSocketAddress("::1", 43001), sender.getSocketAddress());

        assertEquals(0, WinsockIPv6.blocking(b, 1));
        // After blocking(b, 1), with the queue now empty, recvfrom returns -1 instead of waiting.
        assertEquals(-1, WinsockIPv6.recvfrom(b, new IPv6AddressBean(), new byte[10]));
        assertEquals(0, WinsockIPv6.closesocket(b));
        // Closing a handle that is already closed returns -1.
        assertEquals(-1, WinsockIPv6.closesocket(b));
        WinsockIPv6.closesocket(c);
        WinsockIPv6.close(a);
    }
}
