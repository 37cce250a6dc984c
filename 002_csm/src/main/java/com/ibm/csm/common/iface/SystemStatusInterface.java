package com.ibm.csm.common.iface;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.SystemStatus;

/**
 * Reports the status of the server.
 */
public interface SystemStatusInterface {

    SystemStatus getSystemStatus() throws CSMException;
}
