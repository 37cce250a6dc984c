package com.ibm.csm.server.hw.ess;

import com.ibm.csm.server.hw.HardwareLayerLock;

/**
 * The ESS hardware layer as the ESS manager sees it.
 */
public interface IESSHardwareLayer {

	/** Held while the ESS server locations are read (shared) or changed (alone). */
	public static final HardwareLayerLock LOCK_ESS_LOCATION = new HardwareLayerLock();
}
