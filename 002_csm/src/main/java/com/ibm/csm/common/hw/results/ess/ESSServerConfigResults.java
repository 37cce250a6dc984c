package com.ibm.csm.common.hw.results.ess;

import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.hw.results.ServerConfigResults;

/**
 * The connections to ESS family boxes (direct, HMC, z/OS) the ESS manager knows.
 */
public class ESSServerConfigResults extends ServerConfigResults {

    private static final long serialVersionUID = 1L;

    public ESSServerConfigResults(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    public ESSServerConfigResults(ServerConfig[] serverConfig, String msgKey, String[] inserts) {
        super(serverConfig, msgKey, inserts);
    }
}
