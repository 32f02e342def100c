/*
 * Runs DatagramSockets over DatagramSocketImplIPv6 on fixed loopback ports. One test exchanges
 * datagrams both ways and checks each packet's sender. Another sets reuse-address and buffer sizes
 * and reads them back. A third checks that DatagramSocketBug6230761 ignores a second bind. Each
 * test closes its sockets at its end.
 */
package jp.zallatro.avoidbugs.ipv6.bug6230761;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * DatagramSockets on the native socket of DatagramSocketImplIPv6, on ::1.
 */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class DatagramSocketImplIPv6Test {

    private static InetSocketAddress loopback(int port) {
        return new InetSocketAddress("::1", port);
    }

    /**
     * Addresses the packet to ::1 at the given port, so the receiver sees the sending socket's
     * bound address as the sender.
     */
    private static void send(DatagramSocket from, String text, int port) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        from.send(new DatagramPacket(data, data.length, loopback(port)));
    }

    /**
     * Blocks until a datagram arrives; the 100-byte buffer limits how much of it is kept.
     */
    private static DatagramPacket receive(DatagramSocket socket) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[100], 100);
        socket.receive(packet);
        return packet;
    }

    private static String text(DatagramPacket packet) {
        // receive sets the packet's length to the bytes received, so only the datagram's own bytes
        // become text.
        return new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
    }

    @Test
    void datagramsGoBothWaysWithTheirSender() throws Exception {
        DatagramSocket a = new DatagramSocketIPv6(new DatagramSocketImplIPv6());
        DatagramSocket b = new DatagramSocketIPv6(new DatagramSocketImplIPv6());
        a.bind(loopback(42001));
        b.bind(loopback(42002));

        send(a, "to b", 42002);
        DatagramPacket got = receive(b);
        assertEquals("to b", text(got));
        // The sender is reported as a's bound address, port 42001.
        assertEquals(loopback(42001), got.getSocketAddress());
        send(b, "to a", 42001);
        got = receive(a);
        assertEquals("to a", text(got));
        assertEquals(loopback(42002), got.getSocketAddress());
        a.close();
        b.close();
    }

    @Test
    void theOSSocketTakesEachOption() throws Exception {
        DatagramSocket socket = new DatagramSocketIPv6(new DatagramSocketImplIPv6());
        socket.setReuseAddress(true);
        assertTrue(socket.getReuseAddress());
        socket.setReuseAddress(false);
        assertFalse(socket.getReuseAddress());
        // Linux reports a buffer size doubled.
        socket.setSendBufferSize(20000);
        assertEquals(40000, socket.getSendBufferSize());
        socket.setReceiveBufferSize(30000);
        assertEquals(60000, socket.getReceiveBufferSize());
        socket.close();
    }

    @Test
    void aSecondBindReturnsQuietlyAndKeepsTheFirstAddress() throws Exception {
        DatagramSocket socket = new DatagramSocketBug6230761(new DatagramSocketImplIPv6());
        socket.bind(loopback(42021));
        socket.bind(loopback(42022));
        assertEquals(loopback(42021), socket.getLocalSocketAddress());
        socket.close();
    }
}
