package com.ibm.storage.ess.ni.emailer;

import com.ibm.storage.ess.ni.services.NIDomainService;

/**
 * The HMC's e-mail notification client (one per server), on the domain service that NIHMCCommandAgent
 * hands it at start.
 */
public class NIEmailerClient {

    private static final NIEmailerClient INSTANCE = new NIEmailerClient();

    private NIDomainService domainService;

    public static NIEmailerClient getInstance() {
        return INSTANCE;
    }

    public void setDomainService(NIDomainService domainService) {
        this.domainService = domainService;
    }
}
