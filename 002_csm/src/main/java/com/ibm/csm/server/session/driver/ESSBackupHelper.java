package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.hw.base.VolumeIdentification;

/**
 * 
 * Provide specific keys for the ESS typed definitions in a centralized place.
 * This will allow for only the actual class encoding knowledge of these elements.
 */
public class ESSBackupHelper extends ESSHelper {
	/**
	 * Ignores both volumes, so all pairs of one session and sequence share one driver name.
	 */
	@Override
	public String computeDriverName(VolumeIdentification src, VolumeIdentification tgt, String sessionName, String seqName) {
		// Driver name is built from the session and sequence names only.
		return sessionName + ":" + seqName;
	}
}
