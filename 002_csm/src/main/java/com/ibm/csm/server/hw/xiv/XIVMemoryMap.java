/*
 * Holds two static maps keyed by box serial number: the boxes, and the volumes last read from
 * each, shared across the server. Every method synchronizes on the class, so a box and its volumes
 * change together. Lookups throw NotFoundException rather than return null.
 */
package com.ibm.csm.server.hw.xiv;

import com.ibm.replication.hw.xiv.system.XIV;
import com.ibm.replication.hw.xiv.volume.Volume;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The XIV boxes known to the server, by serial number, and the volumes last read from each.
 */
public class XIVMemoryMap {

	private static final Map<String, XIV> devices = new LinkedHashMap<String, XIV>();
	private static final Map<String, Collection<Volume>> volumes = new LinkedHashMap<String, Collection<Volume>>();

	public static synchronized void addDevice(XIV xiv) {
		devices.put(xiv.getSerialNumber(), xiv);
	}

	public static synchronized void removeDevice(String serialNumber) {
		devices.remove(serialNumber);
		volumes.remove(serialNumber);
	}

	public static synchronized XIV getDeviceBySerialNumber(String serialNumber) throws NotFoundException {
		XIV xiv = devices.get(serialNumber);
		if (xiv == null) {
			throw new NotFoundException("No XIV with serial number " + serialNumber);
		}
		return xiv;
	}

	/**
	 * Scans the boxes in insertion order and returns the first with that system name; a box with a
	 * null name never matches.
	 */
	public static synchronized XIV getDeviceBySystemName(String systemName) throws NotFoundException {
		for (XIV xiv : devices.values()) {
			if (xiv.getSystemName() != null && xiv.getSystemName().equals(systemName)) {
				return xiv;
			}
		}
		throw new NotFoundException("No XIV named " + systemName);
	}

	/**
	 * A box with no volumes stored, a null volume name, or a name with no match all end in
	 * NotFoundException.
	 */
	public static synchronized Volume getVolumeBySerialAndName(String serialNumber, String volumeName) throws NotFoundException {
		Collection<Volume> vols = volumes.get(serialNumber);
		if (vols != null) {
			for (Volume v : vols) {
				if (volumeName != null && volumeName.equals(v.getName())) {
					return v;
				}
			}
		}
		throw new NotFoundException("No volume " + volumeName + " on XIV " + serialNumber);
	}

	/** Replaces the volumes kept for the box with the ones just read. */
	public static synchronized void replaceVolumesForXIV(XIV xiv, Collection<Volume> newVolumes) {
		devices.put(xiv.getSerialNumber(), xiv);
		// Stores a copy, so the caller's later changes to its collection do not reach the map.
		volumes.put(xiv.getSerialNumber(), new ArrayList<Volume>(newVolumes));
	}
}
