/*
 * Refreshes the catalog for one XIV box on the base class's schedule. It finds the box's hardware
 * client and queries the box's volumes and system name. From these it builds a box element, one
 * element per distinct storage pool, and one per volume that is not a snapshot. Every volume read,
 * snapshots included, then replaces the box's volume list in XIVMemoryMap, reusing the box object
 * already mapped or making a new one.
 */
package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.csm.common.hw.results.xiv.XIVQueryVolumeResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.hw.BoxManager;
import com.ibm.csm.server.hw.ElementCatalogPopulator;
import com.ibm.csm.server.hw.PopulationException;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.system.XIV;
import com.ibm.replication.hw.xiv.volume.Volume;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads one XIV box (box name PRODUCT:BOX:serial) and its volumes into the element catalog and the
 * XIV memory map. Snapshots go into the memory map only.
 */
public class XIVElementCatalogPopulator extends ElementCatalogPopulator {

	public XIVElementCatalogPopulator(BoxManager boxManager) {
		super(boxManager);
	}

	@Override
	protected int getSchedulingIntervalSecs() {
		// Seconds between refreshes, from config.xiv.refresh, 3600 (one hour) when unset.
		return CSMConfiguration.get("config.xiv.refresh", 3600);
	}

	@Override
	protected List<Element> retrieveElements() throws PopulationException {
		String boxName = getBoxName();
		// The serial is what follows the last colon and the product ID is what precedes the first,
		// so XIV:BOX:7820001 gives serial 7820001 and product XIV.
		String serial = boxName.substring(boxName.lastIndexOf(':') + 1);
		String productID = boxName.substring(0, boxName.indexOf(':'));
		IXIVHardwareClient hwClient = CSM.getXivHwMgr().findXIVHardwareClient(serial);
		// the manager registers the box's client only after it has started the first population
		for (int i = 0; hwClient == null && i < 100; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
			hwClient = CSM.getXivHwMgr().findXIVHardwareClient(serial);
		}
		if (hwClient == null) {
			throw new PopulationException("No hardware client for " + boxName);
		}
		XIVQueryVolumeResult result = hwClient.queryVolumes();
		if (!result.isSuccessful()) {
			throw new PopulationException("Volume query failed: " + result);
		}
		List<Volume> volumes = new ArrayList<Volume>();
		Set<String> pools = new HashSet<String>();
		String systemName;
		try {
			systemName = hwClient.getXivClient().getSystemManagementService().getConfiguration().getSystemName();
		} catch (XIVException e) {
			throw new PopulationException("Configuration query failed: " + e);
		}
		List<Element> elements = new ArrayList<Element>();
		elements.add(XIVElementCreator.createXIVBoxElement(serial, productID, systemName));
		for (XIVVolume xivVolume : result.getVolumes()) {
			Volume volume = VolumeConverter.convert(xivVolume);
			volumes.add(volume);
			if (!volume.isSnapshot()) {
				// Set.add returns false for a pool already seen, so each pool's element is added
				// once, just before the first volume in it, and a volume with no pool gets no pool
				// element.
				if (volume.getPool() != null && pools.add(volume.getPool())) {
					elements.add(XIVElementCreator.createXIVPoolElement(volume.getPool(), volume.getPoolName(), serial, productID));
				}
				elements.add(XIVElementCreator.createXIVVolumeElement(volume, serial, productID));
			}
		}
		XIV xiv;
		try {
			xiv = XIVMemoryMap.getDeviceBySerialNumber(serial);
		} catch (NotFoundException e) {
			xiv = new XIV(serial, systemName);
		}
		XIVMemoryMap.replaceVolumesForXIV(xiv, volumes);
		return elements;
	}
}
