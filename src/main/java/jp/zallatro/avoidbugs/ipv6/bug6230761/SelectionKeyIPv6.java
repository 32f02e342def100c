/*
 * A selection key that keeps its selector, channel, interest set and ready set as plain fields for
 * SelectorIPv6. interestOps stores any value without checking it, and readyOps is filled in
 * directly by WinsockIPv6.select after each native select.
 */
package jp.zallatro.avoidbugs.ipv6.bug6230761;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.nio.channels.spi.AbstractSelectionKey;

public class SelectionKeyIPv6 extends AbstractSelectionKey implements Comparable {

    private AbstractSelectableChannel channel;
    private SelectorIPv6 selector;
    private int interestOps = 0;
    protected int readyOps = 0;

    public SelectionKeyIPv6(SelectorIPv6 selector, AbstractSelectableChannel channel) {
        this.selector = selector;
        this.channel = channel;
    }

    @Override
    public SelectableChannel channel() {
        return this.channel;
    }

    @Override
    public int interestOps() {
        return this.interestOps;
    }

    @Override
    public SelectionKey interestOps(int ops) {
        this.interestOps = ops;
        return this;
    }

    @Override
    public int readyOps() {
        return this.readyOps;
    }

    @Override
    public Selector selector() {
        return this.selector;
    }

    @Override
    public int compareTo(Object other) {
        // Returns 1 for every pair, so a TreeSet never finds two keys equal: each new key sorts
        // after those already present, and lookups by comparison never match.
        return 1;
    }
}
