package com.ibm.storage.ess.ni.systemevent.hmc;

import com.ibm.storage.ess.ni.agent.NIManagementCommandAgent;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterMetaData;
import com.ibm.storage.ess.ni.messageRouter.NIRoutingTable;
import com.ibm.storage.ess.ni.messageRouter.NIRoutingTableEntry;

/**
 * Helpers of the HMC's system events.
 */
public final class NIHMCUtil {
    private NIHMCUtil() {
    }

    /**
     * Whether this HMC handles the events both HMCs see: HMC1, or HMC2 while HMC1 is not reached
     * or not configured.
     */
    public static boolean isHMCLeader() {
        if ("HMC1".equals(NIMessageRouterMetaData.getEssServerName()) || !NIManagementCommandAgent.dualHMCsConfigured()) {
            return true;
        }
        NIRoutingTableEntry hmc1 = NIRoutingTable.getRoutingTable().get("HMC1");
        return hmc1 == null || (!hmc1.isEssOnline() && !hmc1.isSecondaryEssOnline());
    }
}
