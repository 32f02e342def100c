/*
 * Adapts a UDP socket driven through WinsockIPv6 native calls to the DatagramChannel API. The
 * constructor builds a DatagramSocketIPv6 over a DatagramSocketImplIPv6 and keeps that impl's
 * FileDescriptor in fd. connect, disconnect, read and bind go through the socket, while send,
 * close and the blocking switch hand fd straight to WinsockIPv6. The address field is shared
 * state: connect sets it, each completed read overwrites it with the sender, and write and
 * getRemoteAddress use whatever it holds last. Scatter/gather, socket options, multicast joins and
 * supportedOptions throw instead of acting.
 */
package jp.zallatro.avoidbugs.ipv6.bug6230761;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.MembershipKey;
import java.nio.channels.spi.SelectorProvider;
import java.util.Set;

/**
 * DatagramChannel implementation class for IPv6 (avoid bug6230761)
 */
public class DatagramChannelImplIPv6 extends DatagramChannel {

    /** ソケット */
    private DatagramSocket socket;
    
    /** ファイルディスクリプタ */
    private FileDescriptor fd;
    private SelectorProvider selectorProvider;
    
    /** ChannelのAddress */
    private SocketAddress address;
    
    private boolean isBlocking = true;


    /**
     * The socket and fd are created here through socket(), because connect, disconnect,
     * isConnected, read and configureBlocking use the fields directly.
     */
    public DatagramChannelImplIPv6(SelectorProvider selectorProvider) {
        super(selectorProvider);
        this.selectorProvider = selectorProvider;
        this.socket();
    }

    @Override
    public DatagramChannel connect(SocketAddress address) throws IOException {
        
        // The peer is stored only after socket.connect returns, so a failed connect leaves the
        // previous address in place.
        this.socket.connect(address);
        this.address = address;
        return this;
    }

    @Override
    public DatagramChannel disconnect() throws IOException {
        this.socket.disconnect();
        return this;
    }

    @Override
    public boolean isConnected() {
        return this.socket.isConnected();
    }

    @Override
    public int read(ByteBuffer buffer) throws IOException {
        // 受信バッファサイズを取得
        int limit = buffer.limit();
        int position = buffer.position();
        // The temporary array covers only the free space from position to limit; for position 0
        // and limit 1500 it holds 1500 bytes, and no more than that can be copied back.
        byte[] buf = new byte[limit - position];
        // DatagramPacket生成
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        // 受信(recv)
        socket.receive(packet);
        // 受信バッファに読み込んだ内容をセット
        int length = packet.getLength() - packet.getOffset();
        // DatagramSocketImplIPv6.receive replaces the packet's array with one sized to the bytes
        // received, at offset zero, so data holds exactly the datagram; for 100 bytes received the
        // buffer position moves from 0 to 100 and 100 is returned.
        byte[] data = packet.getData();
        if (length > 0) {
            buffer.put(data);
        }
        // 送信元が必要なので、受信したSocketAddressを保存しておく
        this.address = packet.getSocketAddress();
        return packet.getLength();
    }

    @Override
    public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
        throw new IOException("Sorry, Not implemented by Yamada");
    }

    @Override
    public SocketAddress receive(ByteBuffer buf) throws IOException {
        // Holding the channel's monitor keeps a second receive call from overwriting address
        // between this read and the return of the sender.
        synchronized (this) {
            read(buf);
            return this.address;
        }
    }

//----------------------------------
// 送信メソッド
//----------------------------------
    @Override
    public int send(ByteBuffer buf, SocketAddress addr) throws IOException {
        // Only position to limit is taken, and the buffer is consumed.
        byte[] data = new byte[buf.remaining()];
        buf.get(data);
        int result = -1;
        try {
            // socket() returns the socket that the constructor created, so fd is set before sendto.
            if (!this.socket().isBound()) {
                /*
                 * 未バインドの場合、システムプロパティ i6addr のアドレスと固定ポートでバインドする。
                 */
                Inet6Address i6addr = (Inet6Address)Inet6Address.getByName(System.getProperty("i6addr"));
                // Port 9035 is fixed here; a property value that does not resolve to an
                // Inet6Address fails the lookup or the cast and surfaces as the RuntimeException
                // below.
                InetSocketAddress localaddr = new InetSocketAddress(i6addr, 9035);
                this.socket().bind(localaddr);
            }
            // addr must be an InetSocketAddress holding an Inet6Address, because
            // WinsockIPv6.sendto casts both; the native result is returned as is.
            result = WinsockIPv6.sendto(this.fd, (InetSocketAddress)addr, data);
        } catch (Exception e) {
            IPv6Logger.IPV6.severe("got an unexpected exception:" + e);
            // Any exception in the bind or send, checked or not, is logged and rethrown unchecked,
            // and by then the buffer has already been drained.
            throw new RuntimeException(e.getMessage(), e);
        }
        return result;
    }

    @Override
    public DatagramSocket socket() {
        // Creation runs once, from the constructor; later calls return the same socket. If the
        // impl's create only logged a failure, fd is null from here on.
        if (this.socket == null) {
            try {
                DatagramSocketImplIPv6 impl = new DatagramSocketImplIPv6();
                this.socket = new DatagramSocketIPv6(impl);
                this.fd = impl.getFD();
            } catch (Exception e) {
                IPv6Logger.IPV6.severe("got an unexpected exception" + e);
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        return this.socket;
    }

    @Override
    public int write(ByteBuffer buf) throws IOException {
        // Sends to the last value of address, which is the connected peer or, after a read, the
        // sender of the last datagram.
        return send(buf, this.address);
    }

    @Override
    public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
        throw new IOException("Not implement by Yamada");
    }

    @Override
    protected void implCloseSelectableChannel() throws IOException {
        WinsockIPv6.close(this.fd);
    }

    @Override
    protected void implConfigureBlocking(boolean block) throws IOException {

        this.isBlocking = block;
        // Blocking maps to mode 0 and non-blocking to -1; the native return value is ignored.
        WinsockIPv6.blocking(this.fd, block ? 0 : -1);
    }

    @Override
    public DatagramChannel bind(SocketAddress local) throws IOException {
        this.socket().bind(local);
        return this;
    }

    @Override
    public <T> DatagramChannel setOption(SocketOption<T> name, T value) throws IOException {
        throw new IOException("Not implemented");
    }

    @Override
    public <T> T getOption(SocketOption<T> name) throws IOException {
        throw new IOException("Not implemented");
    }

    @Override
    public Set<SocketOption<?>> supportedOptions() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public MembershipKey join(InetAddress group, NetworkInterface interf) throws IOException {
        throw new IOException("Not implemented");
    }

    @Override
    public MembershipKey join(InetAddress group, NetworkInterface interf, InetAddress source) throws IOException {
        throw new IOException("Not implemented");
    }

    @Override
    public SocketAddress getLocalAddress() throws IOException {
        return this.socket().getLocalSocketAddress();
    }

    @Override
    public SocketAddress getRemoteAddress() throws IOException {
        // Returns address as left by connect or by the last read, so after a read it names that
        // datagram's sender.
        return this.address;
    }

    /**
     * WinsockIPv6.select reads this to get each registered channel's native socket value.
     */
    public FileDescriptor getFd() {
        return fd;
    }

    /**
     * Replacing fd changes the handle used by send, close and configureBlocking, but not the one
     * held by the socket's impl.
     */
    public void setFd(FileDescriptor fd) {
        this.fd = fd;
    }
}
