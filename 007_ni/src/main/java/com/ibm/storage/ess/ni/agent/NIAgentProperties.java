package com.ibm.storage.ess.ni.agent;

/**
 * Where this NI process runs, from the system property com.ibm.storage.ess.ni.agent.type: on a
 * 2107 management console (HMC, type 3, the default), on an LPAR of a 2107 storage server (CEC,
 * type 2) or in the offline configurator (type 10).
 */
public final class NIAgentProperties {
    public static final int AGENT_TYPE_2107_CEC = 2;
    public static final int AGENT_TYPE_2107_MC = 3;
    public static final int AGENT_TYPE_OFFLINE = 10;

    private NIAgentProperties() {
    }

    public static int getAgentType() {
        return Integer.getInteger("com.ibm.storage.ess.ni.agent.type", AGENT_TYPE_2107_MC).intValue();
    }

    public static boolean is2107MC() {
        return getAgentType() == AGENT_TYPE_2107_MC;
    }

    public static boolean is2107CEC() {
        return getAgentType() == AGENT_TYPE_2107_CEC;
    }
}
