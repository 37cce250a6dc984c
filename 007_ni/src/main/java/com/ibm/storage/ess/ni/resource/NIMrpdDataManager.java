package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NIMrpdData;
import com.ibm.storage.ess.ni.application.resource.NIMrpdHMCData;

/**
 * Holds the usage data (MRPD) that this management console gathers until it is collected.
 */
public class NIMrpdDataManager {
    private static final NIMrpdDataManager instance = new NIMrpdDataManager();

    private NIMrpdData data = new NIMrpdHMCData();

    private NIMrpdDataManager() {
    }

    public static NIMrpdDataManager getInstance() {
        return instance;
    }

    public synchronized NIMrpdData getMrpdData() {
        return data;
    }

    /** Starts a new collection; data handed out before keeps its values. */
    public synchronized void resetData() {
        data = new NIMrpdHMCData();
    }
}
