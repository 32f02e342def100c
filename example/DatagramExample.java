/*
 * Binds a non-blocking receiver channel to the address and port given by the first two arguments,
 * then sends each later argument from a second channel to that receiver and prints what arrives
 * and from where. The work sits between KB821893.beginTimer(1) and endTimer(1).
 */
package jp.zallatro.avoidbugs.example;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;

import jp.zallatro.avoidbugs.timer.kb821893.KB821893;

/**
 * 使用例: args[0] のアドレス、args[1] のポートで受信し、残りの引数を1つずつ送って、受信した内容と送信元を表示する。
 */
public class DatagramExample {

    public static void main(String[] args) throws Exception {
        KB821893.beginTimer(1);

        DatagramChannel receiver = DatagramChannel.open();
        receiver.bind(new InetSocketAddress(args[0], Integer.parseInt(args[1])));
        receiver.configureBlocking(false);
        Selector selector = Selector.open();
        receiver.register(selector, SelectionKey.OP_READ);

        DatagramChannel sender = DatagramChannel.open();
        // Each argument is sent and received before the next one, so the receiver never has more
        // than one datagram queued.
        for (int i = 2; i < args.length; i++) {
            sender.send(ByteBuffer.wrap(args[i].getBytes(StandardCharsets.UTF_8)), receiver.getLocalAddress());
            // The receiver is non-blocking, so receive returns null if no datagram has arrived
            // yet; select waits until one is readable.
            selector.select();
            ByteBuffer buf = ByteBuffer.allocate(1500);
            SocketAddress from = receiver.receive(buf);
            // receive writes from position 0, so position is the byte count: sending "hi" leaves
            // position 2.
            System.out.println(new String(buf.array(), 0, buf.position(), StandardCharsets.UTF_8) + " from " + from);
        }
        sender.close();
        receiver.close();
        selector.close();

        KB821893.endTimer(1);
    }
}
