package com.ibm.csm.server.hw;

import com.ibm.csm.common.hw.base.GenericPathIdentification;
import com.ibm.csm.common.hw.base.PathIdentification;

/**
 * The base of a hardware client's path-state logic: reads the states of the paths through the
 * client it belongs to.
 */
public abstract class PathStateProcessor {

	private final HardwareClient hardwareClient;

	protected PathStateProcessor(HardwareClient hardwareClient) {
		this.hardwareClient = hardwareClient;
	}

	/** @return the hardware client this processor queries through */
	public HardwareClient getHardwareClient() {
		return hardwareClient;
	}

	/** @return the path with its current state */
	public abstract PathIdentification getPathState(PathIdentification pathID) throws HardwareException;

	/** @return every path the client's box has, in generic form */
	public abstract GenericPathIdentification[] queryAllGenericPaths() throws HardwareException;
}
