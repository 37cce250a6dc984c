/*
 * The constructor forwards the storage facility ID and device ID string unchanged to the
 * NIHardwareResourceID superclass.
 */
package com.ibm.storage.ess.ni.identifiers.hardware;

import com.ibm.storage.ess.ni.identifiers.NIStorageFacilityID;

public class NIIOPortID extends NIHardwareResourceID {
    private static final long serialVersionUID = 1L;

	public NIIOPortID(NIStorageFacilityID key, String deviceId) {
		super(key, deviceId);
	}

}
