/*
 * Identifies a hardware resource by facility key and device id, with no extra fields.
 */
package com.ibm.storage.ess.ni.identifiers.hardware;

import com.ibm.storage.ess.ni.identifiers.NIStorageFacilityID;

public class NIZHyperLinkPortID extends NIHardwareResourceID {
	
    /**
     * Java serialization compares this fixed version number when reading a stored object.
     */
    private static final long serialVersionUID = 1L;

	public NIZHyperLinkPortID(NIStorageFacilityID key, String deviceId) {
		super(key, deviceId);
	}

}
