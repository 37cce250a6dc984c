package com.ibm.storage.ess.ni.systemevent.agent;

import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterMetaData;
import com.ibm.storage.ess.ni.messageRouter.NIRoutingTable;
import com.ibm.storage.ess.ni.messageRouter.NIRoutingTableEntry;

/**
 * On an LPAR, watches the peer LPAR of the storage image through the message router, so that one
 * of the two generates the system events: the LPAR whose name ends in 0, or the one left when its
 * peer is offline.
 */
public class NISystemEventPeerMonitor extends Thread {
    private static final long CHECK_INTERVAL = 10000;

    private final NISystemEventAgent agent;
    private volatile boolean running = true;
    private volatile boolean generating = true;

    public NISystemEventPeerMonitor(NISystemEventAgent agent) {
        super("NISystemEventPeerMonitor");
        setDaemon(true);
        this.agent = agent;
    }

    /** Whether this LPAR generates the system events. */
    public boolean isGenerating() {
        return generating;
    }

    private static String peerName(String name) {
        if (name.endsWith("0")) {
            return name.substring(0, name.length() - 1) + "1";
        }
        return name.substring(0, name.length() - 1) + "0";
    }

    public void run() {
        while (running) {
            String name = NIMessageRouterMetaData.getEssServerName();
            NIRoutingTableEntry peer = NIRoutingTable.getRoutingTable().get(peerName(name));
            generating = name.endsWith("0") || peer == null || (!peer.isEssOnline() && !peer.isSecondaryEssOnline());
            try {
                Thread.sleep(CHECK_INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void shutDown() {
        running = false;
        interrupt();
    }
}
