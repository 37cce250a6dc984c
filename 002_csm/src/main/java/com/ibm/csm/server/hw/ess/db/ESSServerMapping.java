package com.ibm.csm.server.hw.ess.db;

import com.ibm.ess.api.client.essni.ESSNIClient;

import java.io.Serializable;

/**
 * A row of ESSHWL.ESSSERVERMAPPING: a box, the server location it is reached through and what is
 * known about it.
 */
public class ESSServerMapping implements Serializable, Comparable<ESSServerMapping> {
	private static final long serialVersionUID = 1L;

	private final String essName;
	private final String serverLocation;
	/** Five entries, as stored (see ESSManagerImpl.queryEssDetails). */
	private final String[] essInformation;
	private final String manufacturer;
	private final String manufacturePlant;
	private final boolean addedToPST;
	private final boolean exportableConfigKnown;
	private final boolean exportableConfigSupported;

	public ESSServerMapping(String essName, String serverLocation, String[] essInformation, String manufacturer,
			String manufacturePlant, boolean addedToPST, boolean exportableConfigKnown, boolean exportableConfigSupported) {
		this.essName = essName;
		this.serverLocation = serverLocation;
		this.essInformation = essInformation;
		this.manufacturer = manufacturer;
		this.manufacturePlant = manufacturePlant;
		this.addedToPST = addedToPST;
		this.exportableConfigKnown = exportableConfigKnown;
		this.exportableConfigSupported = exportableConfigSupported;
	}

	public String getEssName() { return essName; }
	public String getServerLocation() { return serverLocation; }
	public String[] getEssInformation() { return essInformation; }
	public String getManufacturer() { return manufacturer; }
	public String getManufacturePlant() { return manufacturePlant; }
	public boolean isAddedToPST() { return addedToPST; }
	public boolean isExportableConfigKnown() { return exportableConfigKnown; }
	public boolean isExportableConfigSupported() { return exportableConfigSupported; }

	/** Whether the box is reached through its HMCs (an "ESSNI:..." server location). */
	public boolean isESSNIlocation() {
		return serverLocation != null && serverLocation.startsWith(ESSNIClient.ESSNI_SERVER_LOCATION_HEADER + ":");
	}

	/**
	 * Orders the mappings the way the hardware clients are tried: locations reached over TCP/IP
	 * (directly or through the HMCs) before z/OS locations, then by server location.
	 */
	@Override
	public int compareTo(ESSServerMapping other) {
		int order = Boolean.compare(isZOSLocation(), other.isZOSLocation());
		if (order != 0) {
			return order;
		}
		return String.valueOf(serverLocation).compareTo(String.valueOf(other.serverLocation));
	}

	private boolean isZOSLocation() {
		return serverLocation != null && serverLocation.startsWith("ZOS:");
	}

	@Override
	public String toString() {
		return serverLocation + ":" + essName;
	}
}
