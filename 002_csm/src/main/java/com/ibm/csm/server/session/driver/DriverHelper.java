package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.hw.base.VolumeIdentification;

/**
 * Computes the name of the driver that controls a pair of a session sequence. One helper per
 * hardware and copy type (see ProcessorHelper.getDriverHelper).
 */
public interface DriverHelper {

	/**
	 * @return the name of the driver for the pair src to tgt in the given sequence
	 */
	String computeDriverName(VolumeIdentification src, VolumeIdentification tgt, String sessionName, String seqName);
}
