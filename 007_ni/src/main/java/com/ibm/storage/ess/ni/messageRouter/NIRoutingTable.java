package com.ibm.storage.ess.ni.messageRouter;

import java.util.HashMap;
import java.util.Map;

/**
 * The servers the message router knows, by name: a server enters when it opens a channel.
 */
public class NIRoutingTable {
    private static final NIRoutingTable TABLE = new NIRoutingTable();

    private final Map<String, NIRoutingTableEntry> entries = new HashMap<String, NIRoutingTableEntry>();

    public static NIRoutingTable getRoutingTable() {
        return TABLE;
    }

    /** The server's entry, null for a server the router does not know. */
    public synchronized NIRoutingTableEntry get(String essServerName) {
        return entries.get(essServerName);
    }

    synchronized void serverOnline(String essServerName) {
        NIRoutingTableEntry entry = entries.get(essServerName);
        if (entry == null) {
            entries.put(essServerName, new NIRoutingTableEntry(essServerName, true, true));
        } else {
            entry.setEssOnline(true);
            entry.setSecondaryEssOnline(true);
        }
    }
}
