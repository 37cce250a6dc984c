package com.ibm.csm.server.hw;

import com.ibm.csm.common.hw.results.GenericPathStateResult;

/**
 * A device type's hardware layer.
 */
public interface IHardwareLayer {

	/** @return the connection state of each cluster behind the server location */
	public int[] queryHardwareMappingStates(String serverLocation);

	public GenericPathStateResult queryAllGenericPaths();
}
