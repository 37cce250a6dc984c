package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.server.hw.BoxManager;
import com.ibm.csm.server.hw.DeviceMemoryMap;
import com.ibm.csm.server.hw.ElementCatalogPopulator;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.StateMonitor;

/**
 * The state monitor of one XIV box. The box's volumes are kept in XIVMemoryMap; the device map
 * here holds the box itself.
 */
public class XIVStateMonitor extends StateMonitor {

	private final DeviceMemoryMap memoryMap = new DeviceMemoryMap() { };

	public XIVStateMonitor(BoxManager boxManager) {
		super(boxManager);
		memoryMap.addDevice(boxManager.getBoxName());
	}

	@Override
	public DeviceMemoryMap getMemoryMap(HardwareClient client) {
		return memoryMap;
	}

	public XIVElementCatalogPopulator getElementCatalogPopulator() {
		return (XIVElementCatalogPopulator) getECPopulator();
	}

	@Override
	protected XIVElementCatalogPopulator createECPopulator(BoxManager boxManager) {
		return new XIVElementCatalogPopulator(boxManager);
	}

	@Override
	protected void shutDownSpecific() {
		ElementCatalogPopulator populator = getECPopulator();
		if (populator != null) {
			populator.stopThread();
		}
	}
}
