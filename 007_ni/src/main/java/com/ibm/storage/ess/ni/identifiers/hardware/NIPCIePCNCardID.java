/*
 * Wraps a storage facility key and device id as a distinct hardware resource identifier type.
 */
package com.ibm.storage.ess.ni.identifiers.hardware;

import com.ibm.storage.ess.ni.identifiers.NIStorageFacilityID;

public class NIPCIePCNCardID extends NIHardwareResourceID {
    private static final long serialVersionUID = 1L;

	/**
	 * Both values pass to the parent constructor unchanged.
	 */
	public NIPCIePCNCardID(NIStorageFacilityID key, String deviceId) {
		super(key, deviceId);
	}

}
