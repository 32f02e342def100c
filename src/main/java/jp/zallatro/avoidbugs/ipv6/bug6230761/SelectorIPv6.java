package jp.zallatro.avoidbugs.ipv6.bug6230761;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.nio.channels.spi.AbstractSelectionKey;
import java.nio.channels.spi.AbstractSelector;
import java.nio.channels.spi.SelectorProvider;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

public class SelectorIPv6 extends AbstractSelector {

    private static Selector instance;

    private SelectorProvider myProvider;
    private TreeSet<SelectionKey> keys = new TreeSet<SelectionKey>();
    private HashMap objMap = new HashMap();

    /**
     * <p>
     * このSelectorプロバイダ用のインスタンスを返す
     * </p>
     * 
     * @param selectorProvider
     *            セレクタプロバイダ
     * @return セレクタ
     */
    public static Selector getInstance(SelectorProvider selectorProvider) {
        // The first call fixes the shared instance. Later calls return it whatever provider they
        // pass.
        if (instance == null) {
            instance = new SelectorIPv6(selectorProvider);
        }
        return instance;
    }

    /** コンストラクタ */
    public SelectorIPv6(SelectorProvider selectorProvider) {
        super(selectorProvider);
        this.myProvider = selectorProvider;
    }

    /**
     * Holds the most recent DatagramChannelImplIPv6 registered.
     */
    private DatagramChannelImplIPv6 datagramChannel;

    /**
     * <p>
     * セレクションキーをクリアする。
     * </p>
     * 
     * @throws IOException
     *             IOエラー発生時
     */
    @Override
    protected void implCloseSelector() throws IOException {

        // Only the key set is replaced. Registered sockets are not closed.
        this.keys = new TreeSet<SelectionKey>();
    }

    /**
     * チャネルを登録する。
     */
    @Override
    protected SelectionKey register(AbstractSelectableChannel channel, int ops, Object attr) {
        if (channel instanceof DatagramChannelImplIPv6) {
            this.datagramChannel = (DatagramChannelImplIPv6)channel;
        }
        SelectionKey key = null;
        // A non-null attachment that is already mapped to this channel returns the earlier key
        // unchanged. ops are not applied to it.
        if (attr != null && (key = (SelectionKey)this.objMap.get(attr)) != null && key.channel() == channel) {

            IPv6Logger.IPV6.info("register without Object:" + channel);
            return key;
        }
        key = new SelectionKeyIPv6(this, channel).interestOps(ops);
        key.attach(attr);
        this.keys.add(key);
        // HashMap accepts a null key, so each registration with no attachment replaces that single
        // entry.
        this.objMap.put(attr, key);

        IPv6Logger.IPV6.info("register with Object:" + channel);

        return key;
    }

    /** チャネルを登録する */
    public SelectionKey register(AbstractSelectableChannel channel, int ops) {
        return register(channel, ops, null);
    }

    /**
     * <p>
     * セレクションキーを返す
     * </p>
     */
    @Override
    public Set<SelectionKey> keys() {
        // Returns the live set, so changes made by callers affect later select calls.
        return this.keys;
    }

    /**
     * <p>
     * セレクションキーを選択する（タイムアウト -1）。
     * </p>
     * 
     * @throws IOException
     *             IOエラー発生時
     * @see #selectNow
     */
    @Override
    public int select() throws IOException {

        return select(-1L);
    }

    /**
     * セレクションキーを選択する。
     * 
     * @param timeout
     *            待ち時間
     * @throws IOException
     *             IOエラー発生時
     * @see #selectNow
     */
    @Override
    public int select(long timeout) throws IOException {
        // The timeout is narrowed to int. 0 waits without limit, as select() does with -1, and
        // values above Integer.MAX_VALUE are truncated.
        removeCancelledKeys();
        return WinsockIPv6.select(this.keys, timeout == 0 ? -1 : (int)timeout);
    }

    /**
     * セレクションキーを選択する（タイムアウト 0）。
     * 
     * @throws IOException
     *             IOエラー発生時
     * @see #selectNow
     */
    @Override
    public int selectNow() throws IOException {
        removeCancelledKeys();
        return WinsockIPv6.select(this.keys, 0);
    }

    @Override
    public Set<SelectionKey> selectedKeys() {

        // Holds every registered key, not only the ready ones, so callers must check readyOps. The
        // copy is detached, so removing from it leaves keys unchanged.
        return new TreeSet<SelectionKey>(this.keys);
    }

    /**
     * 取り消されたキー（閉じたチャネルのキーも含む）を登録から外す。
     */
    private void removeCancelledKeys() {
        Set<SelectionKey> cancelled = cancelledKeys();
        synchronized (cancelled) {
            // TreeSet.remove cannot find a key, because compareTo never returns 0.
            this.keys.removeIf(cancelled::contains);
            this.objMap.values().removeAll(cancelled);
            for (SelectionKey key : cancelled) {
                deregister((AbstractSelectionKey)key);
            }
            cancelled.clear();
        }
    }

    @Override
    public Selector wakeup() {
        // Returns at once and does not interrupt a select in progress.
        return this;
    }

}
