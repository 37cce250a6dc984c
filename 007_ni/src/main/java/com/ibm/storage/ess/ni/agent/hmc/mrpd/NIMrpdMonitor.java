package com.ibm.storage.ess.ni.agent.hmc.mrpd;

import com.ibm.storage.ess.ni.agent.hmc.NIDomainServiceAgent;

/**
 * Watches the machine reported product data (MRPD) of the storage images. The files name no MRPD
 * source to watch, so the thread ends as soon as it starts.
 */
public class NIMrpdMonitor extends Thread {

    private final NIDomainServiceAgent dsa;

    public NIMrpdMonitor(NIDomainServiceAgent dsa) {
        super("NIMrpdMonitor");
        setDaemon(true);
        this.dsa = dsa;
    }
}
