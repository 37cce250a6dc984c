/*
 * Holds a logical subsystem's ID, which setID can replace, and its device type, which is fixed at
 * construction.
 */
package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NILSS;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.option.config.NIDeviceType;

/**
 * A logical subsystem (LSS) and the type of the devices on it.
 */
public class NILSSImpl extends NIResourceImpl implements NILSS {
    private static final long serialVersionUID = 1L;

    private NILSSID id;
    private final NIDeviceType deviceType;

    public NILSSImpl(NILSSID id, NIDeviceType deviceType) {
        this.id = id;
        this.deviceType = deviceType;
    }

    public NILSSID getID() {
        return id;
    }

    public void setID(NILSSID id) {
        this.id = id;
        // Passes the setter's name to addChangedMethod after the new ID is stored, so getID
        // already returns it.
        addChangedMethod("setID");
    }

    public NIDeviceType getDeviceType() {
        return deviceType;
    }
}
