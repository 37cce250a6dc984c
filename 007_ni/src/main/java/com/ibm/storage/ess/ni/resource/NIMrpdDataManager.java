package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.agent.NIAgentProperties;
import com.ibm.storage.ess.ni.application.resource.NIMrpdData;

/**
 * Keeps the machine reported product data being counted in this process (on an HMC, the HMC's);
 * the data is handed out and counting starts again.
 */
public class NIMrpdDataManager {
    private static final NIMrpdDataManager INSTANCE = new NIMrpdDataManager();

    private NIMrpdData data;

    private NIMrpdDataManager() {
        resetData();
    }

    public static NIMrpdDataManager getInstance() {
        return INSTANCE;
    }

    public synchronized NIMrpdData getMrpdData() {
        return data;
    }

    /** Starts a new count; where no data is counted (not on an HMC) there is none. */
    public synchronized void resetData() {
        data = NIAgentProperties.is2107MC() ? new NIMrpdHMCDataImpl() : null;
    }
}
