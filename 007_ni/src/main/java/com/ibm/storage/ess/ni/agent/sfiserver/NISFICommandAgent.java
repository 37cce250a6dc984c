package com.ibm.storage.ess.ni.agent.sfiserver;

import com.ibm.rsct.rmcjni.McSession;
import com.ibm.storage.ess.ni.agent.NIManagementCommandAgent;
import com.ibm.storage.ess.ni.commandagent.NICommandAgentStartupException;
import com.ibm.storage.ess.ni.eventManager.client.NIEventServer;
import com.ibm.storage.ess.ni.messageRouter.common.NIMessageRouterAddress;
import com.ibm.storage.ess.ni.systemevent.agent.NISystemEventAgent;

/**
 * The command agent of a storage image's LPAR: on its message router address (channel 1 of the
 * LPAR, named by the image's ID and the LPAR number) it carries out the commands of the services
 * that run on the LPAR, which the HMC sends on for its clients.
 */
public class NISFICommandAgent extends NIManagementCommandAgent {
    public NISFICommandAgent(NIEventServer eventServer, NIMessageRouterAddress localCommandAgentAddress) {
        super(eventServer, localCommandAgentAddress);
    }

    public void start() throws NICommandAgentStartupException {
        NILogicalConfigurationServiceAgent logical = NILogicalConfigurationServiceAgent.getInstance();
        NISFIPhysicalConfigurationServiceAgent physical = new NISFIPhysicalConfigurationServiceAgent();
        NISystemEventAgent.getSystemEventAgent().setLogicalConfigurationService(logical);
        NISystemEventAgent.getSystemEventAgent().setPhysicalConfigurationService(physical);
        cmdAgent.setServiceClasses(new Object[] { logical, physical });
        super.start();
    }

    /** The agent's commands run on its LPAR, whose resource manager holds its storage image (the name less the LPAR number). */
    public void run() {
        String lpar = localCommandAgentAddress.getEssServerName();
        McSession.setLocalImage(lpar.substring(0, lpar.length() - 1));
        super.run();
    }
}
