package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.hw.base.VolumeIdentification;

/**
 * Driver names of ESS Global Mirror (and write monitor) sequences: one driver per session
 * sequence, named sessionName:seqName.
 */
public class ESSGMHelper extends ESSHelper {

	@Override
	public String computeDriverName(VolumeIdentification src, VolumeIdentification tgt, String sessionName, String seqName) {
		return sessionName + ":" + seqName;
	}
}
