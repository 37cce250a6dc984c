package com.ibm.storage.ess.ni.agent.common.rmcutil;

import com.ibm.rsct.rmcjni.McSession;

/**
 * The RMC sessions of the agents: the session with the resource manager of this LPAR, which holds
 * the storage image's configuration.
 */
public final class NIMcSessionManager {
    public static final McSession localSession = McSession.open("localhost");

    private NIMcSessionManager() {
    }
}
