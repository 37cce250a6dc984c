package com.ibm.csm.common.hw.results.svc;

import com.ibm.csm.common.hw.base.svc.SVCServerConfig;
import com.ibm.csm.common.hw.results.ServerConfigResults;

/**
 * The connections to SVC family clusters the SVC manager knows.
 */
public class SVCServerConfigResults extends ServerConfigResults {

    private static final long serialVersionUID = 1L;

    public SVCServerConfigResults(String msgKey, String[] inserts) {
        super(new SVCServerConfig[0], msgKey, inserts);
    }

    public SVCServerConfigResults(SVCServerConfig[] serverConfig, String msgKey, String[] inserts) {
        super(serverConfig, msgKey, inserts);
    }

    /** The configurations as the SVC type they are. */
    public SVCServerConfig[] getSpecificServerConfig() {
        return (SVCServerConfig[]) getServerConfig();
    }
}
