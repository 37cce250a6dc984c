/*
 * Identifies a hardware resource through the parent type, adding no state or behaviour of its own.
 */
package com.ibm.storage.ess.ni.identifiers.hardware;

import com.ibm.storage.ess.ni.identifiers.NIStorageFacilityID;

public class NIIOGroupEnclosureID extends NIHardwareResourceID {
    private static final long serialVersionUID = 1L;

	/**
	 * The key and device id pass straight to the parent constructor.
	 */
	public NIIOGroupEnclosureID(NIStorageFacilityID key, String deviceId) {
		super(key, deviceId);
	}

}
