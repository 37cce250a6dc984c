/*
 * Maps channel numbers to the channels this process has open, as one shared table;
 * createNIMessageRouterChannel fills it and other code looks channels up by number.
 */
package com.ibm.storage.ess.ni.messageRouter;

import java.util.HashMap;
import java.util.Map;

/**
 * The message router channels this process has open, by number.
 */
public class NIProcessChannelTable {
    private static final NIProcessChannelTable TABLE = new NIProcessChannelTable();

    private final Map<Integer, NIMessageRouterChannel> channels = new HashMap<Integer, NIMessageRouterChannel>();

    public static NIProcessChannelTable getProcessChannelTable() {
        return TABLE;
    }

    public synchronized NIMessageRouterChannel get(int channel) {
        return channels.get(Integer.valueOf(channel));
    }

    /**
     * Package-private so only code in this package adds entries; a second put under the same
     * number replaces the earlier channel.
     */
    synchronized void put(int channel, NIMessageRouterChannel open) {
        channels.put(Integer.valueOf(channel), open);
    }
}
