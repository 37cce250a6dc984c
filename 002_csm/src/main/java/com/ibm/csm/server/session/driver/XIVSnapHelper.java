package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.hw.base.VolumeIdentification;

/**
 * Driver names of XIV snapshot sequences: one driver per session sequence, named
 * sessionName:seqName.
 */
public class XIVSnapHelper implements DriverHelper {

	@Override
	public String computeDriverName(VolumeIdentification src, VolumeIdentification tgt, String sessionName, String seqName) {
		return sessionName + ":" + seqName;
	}
}
