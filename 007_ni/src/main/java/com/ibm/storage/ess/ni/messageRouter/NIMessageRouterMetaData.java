package com.ibm.storage.ess.ni.messageRouter;

/**
 * What the message router knows of the process it serves: the name of the server it runs on
 * ("HMC1", "HMC2" or an LPAR's name), from the system property
 * com.ibm.storage.ess.ni.messageRouter.serverName, "HMC1" when unset.
 */
public final class NIMessageRouterMetaData {
    private NIMessageRouterMetaData() {
    }

    public static String getEssServerName() {
        return System.getProperty("com.ibm.storage.ess.ni.messageRouter.serverName", "HMC1");
    }
}
