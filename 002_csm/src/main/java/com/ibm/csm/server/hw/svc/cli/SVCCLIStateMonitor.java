/*
 * Supplies the state monitor for one SVC cluster's box. The constructor registers the cluster
 * name, cut from the box name, in a memory map that this monitor owns and hands to every client.
 * The monitor creates the SVC element catalog populator and stops that populator's thread when it
 * shuts down.
 */
package com.ibm.csm.server.hw.svc.cli;

import com.ibm.csm.common.hw.base.StorageIdentification;
import com.ibm.csm.server.hw.BoxManager;
import com.ibm.csm.server.hw.DeviceMemoryMap;
import com.ibm.csm.server.hw.ElementCatalogPopulator;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.StateMonitor;
import com.ibm.csm.server.hw.svc.SVCMemoryMap;

/**
 * The state monitor of one SVC cluster (box name {@code <device type>:CLUSTER:<name>}); its
 * memory map holds the cluster by name.
 */
public class SVCCLIStateMonitor extends StateMonitor {

	/**
	 * One map per monitor; getMemoryMap returns this same instance whatever client asks.
	 */
	private final SVCMemoryMap memoryMap = new SVCMemoryMap();

	public SVCCLIStateMonitor(BoxManager boxManager) {
		super(boxManager);
		String boxName = boxManager.getBoxName();
		// Keeps only the text after the last separator: with ':' as separator, "X:CLUSTER:prod1"
		// gives "prod1"; a name with no separator gives index -1, so the whole name is kept.
		memoryMap.addDevice(boxName.substring(boxName.lastIndexOf(StorageIdentification.SEPARATOR) + 1));
	}

	@Override
	public DeviceMemoryMap getMemoryMap(HardwareClient client) {
		return memoryMap;
	}

	@Override
	protected ElementCatalogPopulator createECPopulator(BoxManager boxManager) {
		return new SVCCLIElementCatalogPopulator(boxManager);
	}

	@Override
	protected void shutDownSpecific() {
		// The null check lets shutdown run when no populator is held.
		ElementCatalogPopulator populator = getECPopulator();
		if (populator != null) {
			populator.stopThread();
		}
	}
}
