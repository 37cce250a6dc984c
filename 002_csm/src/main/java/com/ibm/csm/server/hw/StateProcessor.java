package com.ibm.csm.server.hw;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeIdentification;

/**
 * The base of a hardware client's pair-state logic: reads the relationships of the volumes
 * through the client it belongs to.
 */
public abstract class StateProcessor {

	private final HardwareClient hardwareClient;

	protected StateProcessor(HardwareClient hardwareClient) {
		this.hardwareClient = hardwareClient;
	}

	/** @return the hardware client this processor queries through */
	public HardwareClient getHardwareClient() {
		return hardwareClient;
	}

	/** @return the relationships of the volume */
	public abstract Relationship<? extends VolumeIdentification, ? extends VolumeIdentification>[] getRelationships(
			VolumeIdentification theVolume) throws HardwareException;

	/** @return the relationship between the two volumes */
	public abstract Relationship<? extends VolumeIdentification, ? extends VolumeIdentification> getRelationship(
			VolumeIdentification sourceVolume, VolumeIdentification targetVolume) throws HardwareException;
}
