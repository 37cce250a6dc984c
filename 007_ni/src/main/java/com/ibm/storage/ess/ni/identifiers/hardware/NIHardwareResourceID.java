/*
 * Keys a hardware resource to a storage facility plus a device ID string; the drive, HA card, HMC,
 * I/O port, node, rack, serviceable event and storage system IDs reuse it without adding fields.
 */
package com.ibm.storage.ess.ni.identifiers.hardware;

import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.identifiers.NIStorageFacilityID;

/**
 * Identifies a hardware resource by its storage facility and the device ID shown for it.
 */
public class NIHardwareResourceID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final NIStorageFacilityID key;
    private final String deviceId;

    public NIHardwareResourceID(NIStorageFacilityID key, String deviceId) {
        this.key = key;
        this.deviceId = deviceId;
    }

    public NIStorageFacilityID getSF() {
        return key;
    }

    /**
     * Delegates to the facility, so a null key fails here with a NullPointerException.
     */
    public NIESSID getESS() {
        return key.getESS();
    }

    public String getDisplayID() {
        return deviceId;
    }

    public String toString() {
        // The facility's own text, a slash, then the device ID as given.
        return key + "/" + deviceId;
    }
}
