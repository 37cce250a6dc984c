package com.ibm.csm.server;

import com.ibm.csm.common.SystemStatus;
import com.ibm.csm.common.iface.SystemStatusInterface;

/**
 * Answers the clients' requests for the status of the server.
 */
public class SystemStatusMgr implements SystemStatusInterface {

    public SystemStatus getSystemStatus() {
        return new SystemStatus();
    }
}
