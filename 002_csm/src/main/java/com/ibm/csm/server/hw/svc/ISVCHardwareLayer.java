package com.ibm.csm.server.hw.svc;

import com.ibm.csm.server.hw.HardwareLayerLock;

/**
 * The SVC hardware layer.
 */
public interface ISVCHardwareLayer {

	/** Held while the SVC server locations are read (shared) or changed (alone). */
	public static final HardwareLayerLock LOCK_SVC_LOCATION = new HardwareLayerLock();
}
