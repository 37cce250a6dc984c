package com.ibm.csm.server.hw;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The devices a hardware client manages, each marked alive or dead (connection lost).
 */
public abstract class DeviceMemoryMap {

	/** Device name to alive flag, in the order devices were added. */
	private final Map<String, Boolean> devices = new LinkedHashMap<String, Boolean>();

	protected DeviceMemoryMap() {
	}

	/** Adds the device as alive. */
	public synchronized void addDevice(String deviceName) {
		devices.put(deviceName, Boolean.TRUE);
	}

	public synchronized boolean containsDevice(String deviceName) {
		return devices.containsKey(deviceName);
	}

	public synchronized boolean isDeviceAlive(String deviceName) throws DeviceNotFoundException {
		Boolean alive = devices.get(deviceName);
		if (alive == null) {
			throw new DeviceNotFoundException(deviceName);
		}
		return alive.booleanValue();
	}

	/** Marks the device dead; an unknown device is ignored. */
	public synchronized void killDevice(String deviceName) {
		if (devices.containsKey(deviceName)) {
			devices.put(deviceName, Boolean.FALSE);
		}
	}

	public synchronized void reviveDevice(String deviceName) throws DeviceNotFoundException {
		if (!devices.containsKey(deviceName)) {
			throw new DeviceNotFoundException(deviceName);
		}
		devices.put(deviceName, Boolean.TRUE);
	}

	public synchronized String[] getAllDevices() {
		return devices.keySet().toArray(new String[devices.size()]);
	}
}
