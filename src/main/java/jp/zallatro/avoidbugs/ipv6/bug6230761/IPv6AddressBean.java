package jp.zallatro.avoidbugs.ipv6.bug6230761;

import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * recvfromの送信元アドレスを保持するクラス
 */
public class IPv6AddressBean {

    /** The native recvfrom writes the sender into these fields. */
    private byte[] address = new byte[16];
    private int port;
    private int scopeId;

    /**
     * 送信元を返す。Unfilled, it is [::]:0.
     */
    public InetSocketAddress getSocketAddress() throws UnknownHostException {
        // Scope id 0 means none, so it is left out of the address.
        Inet6Address addr = Inet6Address.getByAddress(null, this.address, this.scopeId == 0 ? -1 : this.scopeId);
        return new InetSocketAddress(addr, this.port);
    }
}
