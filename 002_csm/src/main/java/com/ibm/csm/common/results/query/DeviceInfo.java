package com.ibm.csm.common.results.query;

import com.ibm.csm.common.results.CmdResult;

/**
 * Names of storage systems, subsystems or sessions found by a query.
 */
public class DeviceInfo extends CmdResult {

    private static final long serialVersionUID = 1L;

    private String[] deviceNames = new String[0];

    public String[] getDeviceNames() {
        return deviceNames;
    }

    public void setDeviceNames(String[] deviceNames) {
        this.deviceNames = deviceNames == null ? new String[0] : deviceNames;
    }
}
