/*
 * Gives a hardware resource identifier its own type, keyed by facility and device id.
 */
package com.ibm.storage.ess.ni.identifiers.hardware;

import com.ibm.storage.ess.ni.identifiers.NIStorageFacilityID;

public class NIPCIePCNGen3CardID extends NIHardwareResourceID {
    private static final long serialVersionUID = 1L;

	/**
	 * The key and device id go directly to the parent constructor.
	 */
	public NIPCIePCNGen3CardID(NIStorageFacilityID key, String deviceId) {
		super(key, deviceId);
	}

}
