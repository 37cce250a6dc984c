package com.ibm.storage.csm.system;

import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.hw.base.CapacityType;

import java.util.Locale;

/**
 * A log package file in the diagnostics directory.
 */
public class LogPackage {
	private final String name;
	private final long size;

	/**
	 * @param size
	 *            its length in bytes
	 */
	public LogPackage(String name, long size) {
		this.name = name;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the size in MiB, formatted for the locale
	 */
	public String getCapacity(Locale locale) {
		return new Capacity(CapacityType.BYTES, size).localizedString(locale, "MiB");
	}
}
