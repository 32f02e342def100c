/*
 * Holds the one java.util.logging Logger, named "ipv6", shared by the channel, socket impl and
 * native wrapper for their messages.
 */
package jp.zallatro.avoidbugs.ipv6.bug6230761;

import java.util.logging.Logger;

public class IPv6Logger {

    private static final String TYPE_IPV6 = "ipv6";

    public static final Logger IPV6 = Logger.getLogger(TYPE_IPV6);
}
