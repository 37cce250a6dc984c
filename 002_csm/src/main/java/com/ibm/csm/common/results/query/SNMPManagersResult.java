/*
 * Holds the SNMP managers and their ports as two parallel arrays matched by index, for example
 * managers[1] with managerPorts[1].
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.results.CmdResult;

/**
 * The SNMP managers alerts are sent to, with their ports (same order).
 */
public class SNMPManagersResult extends CmdResult {

    private static final long serialVersionUID = 1L;

    private final String[] managers;

    private final int[] managerPorts;

    public SNMPManagersResult(String[] managers, int[] managerPorts) {
        super();
        // Null arrays become empty ones, so the getters never return null.
        this.managers = managers == null ? new String[0] : managers;
        this.managerPorts = managerPorts == null ? new int[0] : managerPorts;
    }

    public String[] getManagers() {
        return managers;
    }

    public int[] getManagerPorts() {
        return managerPorts;
    }
}
