/*
 * Declares the calls that list, add and remove the SNMP managers, each able to fail with
 * CSMException.
 */
package com.ibm.csm.common.iface;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.SNMPManagersResult;

/**
 * Manages the SNMP managers alerts are sent to.
 */
public interface SnmpAgentMgrInterface {

    SNMPManagersResult getSNMPManagers() throws CSMException;

    RMCmdResult addSNMPManager(String hostname, int port) throws CSMException;

    /**
     * Takes only the host name, not the port that was given when the manager was added.
     */
    RMCmdResult deleteSNMPManager(String hostname) throws CSMException;
}
