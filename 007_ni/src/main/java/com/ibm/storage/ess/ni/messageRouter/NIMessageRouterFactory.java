package com.ibm.storage.ess.ni.messageRouter;

/**
 * Gives the message router of this process, under the name of its server.
 */
public final class NIMessageRouterFactory {
    private static NIMessageRouter instance;

    private NIMessageRouterFactory() {
    }

    public static synchronized NIMessageRouter getInstanceOf() {
        if (instance == null) {
            instance = new NIMessageRouter(NIMessageRouterMetaData.getEssServerName());
        }
        return instance;
    }
}
