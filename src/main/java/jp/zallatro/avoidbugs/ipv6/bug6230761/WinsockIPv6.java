/*
 * Wraps the native library's socket calls, which take an integer socket handle, in static helpers
 * that accept FileDescriptor objects. newFD creates a native socket and stores its handle in the
 * fd field of a FileDescriptor, and getFDVal reads that field back by reflection, so every wrapper
 * depends on it. The select helper flattens selection keys into parallel handle and interest
 * arrays and copies the ready sets back. sendto, recvfrom and bind convert between
 * InetSocketAddress and address bytes, port and scope id, and the close, setsockopt, getsockopt
 * and blocking wrappers log failures instead of throwing.
 */
package jp.zallatro.avoidbugs.ipv6.bug6230761;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.util.Set;

/**
 * Winsockライブラリ呼び出しクラス
 */
public class WinsockIPv6 {

    static {
        // Loading happens when the class is first initialized; if the library cannot be found,
        // that initialization fails and no method here can run.
        System.loadLibrary("bug6230761");
    }

    // SocketType
    public static final int SOCK_STREAM = 0x01;
    public static final int SOCK_DGRAM = 0x02;

    // Protocol type
    public static final int IPPROTO_TCP = 0x06;
    public static final int IPPROTO_UDP = 0x11;

    /**
     * Returns the native socket handle that newFD then stores in a FileDescriptor.
     */
    public static native int createSocket(int sockType, int protoType);

    public static native int connect(int fdVal, int port, byte[] hostArr);

    public static native int sendto(int fdVal, int sendPort, byte[] recvAddr, int scopeId, byte[] sendData);

    /**
     * fds and ops are parallel arrays. The native side writes ready ops back into ops.
     */
    public static native int select(int[] fds, int[] ops, int timeout);

    /**
     * selectしてみる。
     * 
     * @param keys
     */
    public static int select(Set<SelectionKey> keys, int timeout) {
        int[] fds = new int[keys.size()];
        int[] ops = new int[keys.size()];
        // Every key must be a SelectionKeyIPv6 and every channel a DatagramChannelImplIPv6, or the
        // array copy and the cast below throw.
        SelectionKeyIPv6[] keyarr = keys.toArray(new SelectionKeyIPv6[0]);
        for (int i = 0; i < fds.length; i++) {
            DatagramChannelImplIPv6 channel = (DatagramChannelImplIPv6)keyarr[i].channel();
            try {
                fds[i] = getFDVal(channel.getFd());
            } catch (Exception e) {
                // A handle that cannot be read is logged and left as 0 in fds, so the native call
                // still gets an entry at that index.
                IPv6Logger.IPV6.severe("select" + e);
            }
            ops[i] = keyarr[i].interestOps();
        }

        int result = select(fds, ops, timeout);

        for (int i = 0; i < keyarr.length; i++) {
            // Copies the ready ops the native side left in ops into each key.
            keyarr[i].readyOps = ops[i];
        }
        return result;
    }

    public static native int closesocket(int fdVal);

    /**
     * @param fd
     */
    public static void close(FileDescriptor fd) {
        try {
            // A close failure is logged and never reaches the caller.
            WinsockIPv6.closesocket(getFDVal(fd));
        } catch (Exception e) {
            IPv6Logger.IPV6.severe("close" + e);
        }
    }

    public static native int setsockopt(int fdVal, int level, int optname, int optval);

    /**
     * @param fd
     * @param level
     * @param optname
     * @param optval
     */
    public static int setsockopt(FileDescriptor fd, int level, int optname, int optval) {
        // -1 stays as the result when the handle cannot be read, the same value a native -1 would
        // give.
        int result = -1;
        try {
            result = WinsockIPv6.setsockopt(getFDVal(fd), level, optname, optval);
        } catch (Exception e) {
            IPv6Logger.IPV6.severe("setsockopt" + e);
        }
        return result;
    }

    public static native int getsockopt(int fdVal, int level, int optname);

    /**
     * @param fd
     * @param level
     * @param optname
     */
    public static int getsockopt(FileDescriptor fd, int level, int optname) {
        int result = -1;
        try {
            result = WinsockIPv6.getsockopt(getFDVal(fd), level, optname);
        } catch (Exception e) {
            IPv6Logger.IPV6.severe("getsockopt" + e);
        }
        return result;
    }

    public static native int blocking(int fdVal, int mode);

    /**
     * @param fd
     * @param mode
     */
    public static int blocking(FileDescriptor fd, int mode) {
        int result = -1;
        try {
            result = WinsockIPv6.blocking(getFDVal(fd), mode);
        } catch (Exception e) {
            IPv6Logger.IPV6.severe("blocking" + e);
        }
        return result;
    }

    public static int sendto(FileDescriptor fd, InetSocketAddress addr, byte[] dataArr) throws SecurityException,
            IllegalArgumentException, NoSuchFieldException, IllegalAccessException {
        int port = addr.getPort();

        if (dataArr != null) {

            IPv6Logger.IPV6.info("sendto:" + addr + ",size:" + dataArr.length);
        } else {
            IPv6Logger.IPV6.info("sendto:" + addr + ",data is null");
        }

        // The address must be an Inet6Address; an IPv4 address fails this cast with
        // ClassCastException. Its 16 address bytes, the port and the scope id go to the native
        // call.
        Inet6Address i6addr = (Inet6Address)addr.getAddress();
        byte[] addrArr = i6addr.getAddress();

        return sendto(getFDVal(fd), port, addrArr, i6addr.getScopeId(), dataArr);
    }

    public static native int recvfrom(int fdVal, IPv6AddressBean bean, byte[] data);

    public static DatagramPacket recvfrom(FileDescriptor fd, byte[] data) throws SecurityException,
            IllegalArgumentException, NoSuchFieldException, IllegalAccessException, IOException {

        int fdVal = getFDVal(fd);

        IPv6AddressBean i6bean = new IPv6AddressBean();
        int result = WinsockIPv6.recvfrom(fdVal, i6bean, data);

        // 受信結果に応じて、有効な受信バイト配列を取得する
        byte[] buf = new byte[0];
        // Only the first result bytes are copied out; for a 1500-byte array and a result of 100,
        // the packet gets a 100-byte array. A result of 0 or less keeps the empty array.
        if (result > 0) {
            buf = new byte[result];
            System.arraycopy(data, 0, buf, 0, buf.length);
        }
        DatagramPacket packet = new DatagramPacket(buf, buf.length);

        // アドレスセット
        InetSocketAddress addr = i6bean.getSocketAddress();
        IPv6Logger.IPV6.info("recvfrom:" + addr + ",size:" + result);
        packet.setSocketAddress(addr);

        // The sender is set before this check so the message can name it. A zero-length datagram
        // is returned as an empty packet.
        if (result < 0) {
            throw new IOException("recvfrom has an error:remote-port:[" + addr.getPort() + "],remote-address:["
                    + addr.getAddress().getHostAddress() + "]");
        }

        return packet;
    }

    public static native int bind(int fdVal, int port, byte[] hostArr, int scopeId);

    public static int bind(FileDescriptor fd, InetSocketAddress addr) throws SecurityException,
            IllegalArgumentException, NoSuchFieldException, IllegalAccessException {

        // Like sendto, this needs an Inet6Address; the scope id is passed so a link-local bind can
        // name its interface.
        Inet6Address i6addr = (Inet6Address)addr.getAddress();
        int fdVal = getFDVal(fd);
        int port = addr.getPort();
        byte[] hostArr = i6addr.getAddress();
        int scopeId = i6addr.getScopeId();

        return bind(fdVal, port, hostArr, scopeId);
    }

    /**
     * 新しいFDを取得する
     * 
     * @param sockType
     *            ソケット種別
     * @param protoType
     *            プロトコル種別
     * @return 新しく作成されたファイルディスクリプタ
     */
    public static FileDescriptor newFD(int sockType, int protoType) throws SecurityException, NoSuchMethodException,
            IllegalArgumentException, IllegalAccessException, InvocationTargetException, NoSuchFieldException {

        // createSocketでは、OSのソケットFDを採番する。
        // FileDescriptor(JVM内管理値)と、OSのソケットFDは別物。
        int socket = WinsockIPv6.createSocket(sockType, protoType);
        // FileDescriptorクラス内のstandardStream()を利用し、新しいFDを取得
        Method method = FileDescriptor.class.getDeclaredMethod("standardStream", int.class);
        // standardStream is reached by reflection; on runtimes that encapsulate java.base,
        // setAccessible here needs java.io opened to this code.
        method.setAccessible(true);
        FileDescriptor fd = (FileDescriptor)method.invoke(null, socket);

        // 取得したFDへ、OSのソケットFDを設定
        Field field = fd.getClass().getDeclaredField("fd");
        field.setAccessible(true);
        // The handle is written into the fd field as well, so getFDVal later returns exactly the
        // value createSocket produced.
        field.setInt(fd, socket);

        return fd;
    }

    /**
     * FDのfd値を取得する
     */
    public static int getFDVal(FileDescriptor fd) throws SecurityException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {

        // A null descriptor throws NullPointerException here; the logging wrappers above catch it,
        // while sendto, recvfrom and bind let it propagate.
        Field field = fd.getClass().getDeclaredField("fd");
        field.setAccessible(true);
        return field.getInt(fd);
    }

}
