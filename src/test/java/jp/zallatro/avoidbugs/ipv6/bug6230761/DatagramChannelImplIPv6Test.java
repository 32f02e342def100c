/*
 * Drives datagram channels and a selector from one SelectorProviderImplIPv6 through real traffic
 * on fixed loopback ports. Each test opens channels through the provider and adds every one to a
 * shared list, which the after-each hook closes so the fixed ports are free again. The tests cover
 * send, receive, read and write with and without connect, and implicit binding on first send. They
 * also check non-blocking failure, selector readiness and key bookkeeping, and the operations the
 * provider rejects. Assertions compare against InetSocketAddress values built for ::1, so a
 * reported sender must match in both address and port.
 */
package jp.zallatro.avoidbugs.ipv6.bug6230761;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.StandardProtocolFamily;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Channels and selectors from SelectorProviderImplIPv6, on ::1 (i6addr is ::1).
 */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class DatagramChannelImplIPv6Test {

    /**
     * JUnit creates a new test instance per test method, so each test gets its own provider and
     * list.
     */
    private final SelectorProviderImplIPv6 provider = new SelectorProviderImplIPv6();
    private final List<DatagramChannel> channels = new ArrayList<DatagramChannel>();

    @AfterEach
    void closeChannels() throws IOException {
        for (DatagramChannel channel : channels) {
            channel.close();
        }
    }

    /**
     * The channel is recorded before bind, so even a bind that throws leaves it in the list to be
     * closed.
     */
    private DatagramChannel bound(int port) throws IOException {
        DatagramChannel channel = provider.openDatagramChannel(StandardProtocolFamily.INET6);
        channels.add(channel);
        return channel.bind(loopback(port));
    }

    private static InetSocketAddress loopback(int port) {
        return new InetSocketAddress("::1", port);
    }

    private static ByteBuffer bytes(String text) {
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads from index 0 up to position, so it expects a buffer just filled by receive or read,
     * not one that has been flipped.
     */
    private static String text(ByteBuffer buf) {
        return new String(buf.array(), 0, buf.position(), StandardCharsets.UTF_8);
    }

    @Test
    void sendTakesPositionToLimitAndBindsUnboundChannelToI6addr() throws IOException {
        DatagramChannel receiver = bound(41001);
        DatagramChannel sender = provider.openDatagramChannel();
        channels.add(sender);
        for (String word : new String[] {"hello", "world"}) {
            ByteBuffer buf = ByteBuffer.allocate(1500);
            buf.put("--".getBytes(StandardCharsets.UTF_8)).put(word.getBytes(StandardCharsets.UTF_8)).flip();
            // After flip the limit is 7 ("--" plus five letters); moving position to 2 skips the
            // prefix, so send takes 7 - 2 = 5 bytes.
            buf.position(2);
            assertEquals(5, sender.send(buf, loopback(41001)));
            // send consumes the buffer up to its limit, leaving position equal to limit.
            assertFalse(buf.hasRemaining());

            ByteBuffer got = ByteBuffer.allocate(1500);
            assertEquals(loopback(9035), receiver.receive(got));
            assertEquals(word, text(got));
        }
        assertEquals(loopback(9035), sender.getLocalAddress());
    }

    @Test
    void receiveAndReadFillTheBuffer() throws IOException {
        DatagramChannel receiver = bound(41011);
        DatagramChannel sender = bound(41012);
        sender.send(bytes("first"), loopback(41011));
        sender.send(bytes("second"), loopback(41011));

        ByteBuffer buf = ByteBuffer.allocate(100);
        assertEquals(loopback(41012), receiver.receive(buf));
        assertEquals("first", text(buf));
        // clear resets position to 0, so text sees only "second" and not "first" left in the
        // array.
        buf.clear();
        assertEquals(6, receiver.read(buf));
        assertEquals("second", text(buf));
    }

    @Test
    void writeGoesToConnectedPeerThenToLastSender() throws IOException {
        DatagramChannel a = bound(41021);
        DatagramChannel b = bound(41022);
        a.connect(loopback(41022));
        assertTrue(a.isConnected());
        assertEquals(loopback(41022), a.getRemoteAddress());

        ByteBuffer out = bytes("ping");
        // Loops until write has consumed the whole buffer.
        while (out.hasRemaining()) {
            a.write(out);
        }
        ByteBuffer buf = ByteBuffer.allocate(100);
        assertEquals(4, b.read(buf));
        assertEquals(loopback(41021), b.getRemoteAddress());
        b.write(bytes("pong"));
        buf.clear();
        a.read(buf);
        assertEquals("pong", text(buf));

        a.disconnect();
        assertFalse(a.isConnected());

        // A fresh unbound channel can connect and write without an explicit bind.
        DatagramChannel fresh = provider.openDatagramChannel();
        channels.add(fresh);
        fresh.connect(loopback(41022));
        assertTrue(fresh.isConnected());
        fresh.write(bytes("late"));
        buf.clear();
        b.read(buf);
        assertEquals("late", text(buf));
    }

    @Test
    void bindReportsTheBoundAddress() throws IOException {
        assertEquals(loopback(41031), bound(41031).getLocalAddress());
        // The second bind on the same port fails; bound has already recorded the channel, so it is
        // still closed afterwards.
        assertThrows(SocketException.class, () -> bound(41031));
    }

    @Test
    void nonBlockingReceiveWithNothingQueuedFailsAtOnceNamingTheSender() throws IOException {
        DatagramChannel fresh = provider.openDatagramChannel();
        channels.add(fresh);
        fresh.configureBlocking(false);
        assertThrows(IOException.class, () -> fresh.receive(ByteBuffer.allocate(100)));

        DatagramChannel channel = provider.openDatagramChannel();
        channels.add(channel);
        channel.configureBlocking(false);
        channel.bind(loopback(41041));
        IOException e = assertThrows(IOException.class, () -> channel.receive(ByteBuffer.allocate(100)));
        assertTrue(e.getMessage().contains("remote-port:[0],remote-address:["), e.getMessage());
    }

    @Test
    void selectShowsWhatTheNativeSelectFound() throws IOException {
        DatagramChannel quiet = bound(41051);
        DatagramChannel busy = bound(41052);
        quiet.configureBlocking(false);
        busy.configureBlocking(false);
        Selector selector = provider.openSelector();
        Object handler = new Object();
        SelectionKey quietKey = quiet.register(selector, SelectionKey.OP_READ, handler);
        SelectionKey busyKey = busy.register(selector, SelectionKey.OP_READ, handler);
        assertEquals(2, selector.keys().size());
        assertSame(handler, busyKey.attachment());

        assertEquals(0, selector.selectNow());
        assertEquals(0, busyKey.readyOps());
        for (String word : new String[] {"one", "two"}) {
            quiet.send(bytes(word), loopback(41052));
            assertEquals(1, selector.select());
            assertEquals(SelectionKey.OP_READ, busyKey.readyOps());
            assertEquals(0, quietKey.readyOps());
            ByteBuffer buf = ByteBuffer.allocate(100);
            busy.receive(buf);
            assertEquals(word, text(buf));
        }
        // With nothing sent, select(50) times out and returns 0.
        assertEquals(0, selector.select(50));
        ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor();
        // select(0) blocks with no timeout, so this delayed send is what wakes it about 200 ms
        // later.
        later.schedule(() -> quiet.send(bytes("late"), loopback(41052)), 200, TimeUnit.MILLISECONDS);
        assertEquals(1, selector.select(0));
        later.shutdown();
        // Draining "late" keeps busy from counting as readable in the next select, so the 1 below
        // comes only from quiet's write interest.
        busy.receive(ByteBuffer.allocate(100));

        quietKey.interestOps(SelectionKey.OP_WRITE);
        assertEquals(1, selector.select(1000));
        assertEquals(SelectionKey.OP_WRITE, quietKey.readyOps());
        // The selected-key set is only emptied by explicit removal, so busyKey from earlier
        // selects is still there beside quietKey.
        assertEquals(2, selector.selectedKeys().size());
        busy.close();
        // Closing busy cancels its key; the next select drops it from the key set and still counts
        // quiet as writable.
        assertEquals(1, selector.selectNow());
        assertEquals(1, selector.keys().size());
        selector.close();
        assertTrue(selector.keys().isEmpty());

        // getInstance returns one shared selector across providers.
        assertSame(SelectorIPv6.getInstance(provider), SelectorIPv6.getInstance(new SelectorProviderImplIPv6()));
    }

    @Test
    void onlyDatagramsOverIPv6AreProvided() throws IOException {
        DatagramChannel channel = bound(41061);
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> channel.send(bytes("v4"), new InetSocketAddress("127.0.0.1", 41062)));
        assertInstanceOf(ClassCastException.class, e.getCause());

        assertThrows(IOException.class, () -> channel.read(new ByteBuffer[1], 0, 1));
        assertThrows(IOException.class, () -> channel.write(new ByteBuffer[1], 0, 1));
        assertThrows(IOException.class, () -> provider.openPipe());
        assertThrows(IOException.class, () -> provider.openSocketChannel());
        assertThrows(IOException.class, () -> provider.openServerSocketChannel());
    }
}
