package com.ibm.svc.cli.api.config;

import java.util.HashMap;
import java.util.Map;

/**
 * VDiskSE object. Contains all the properties of the VDiskSE object.
 */
public class VDiskSE {
	/**
	 * Lower-cased to match the keys built by the query parsers, which lower-case every column
	 * name.
	 */
	private static final String VDISK_ID = ("vdisk_id").toLowerCase();
	private static final String VDISK_NAME = ("vdisk_name").toLowerCase();
	private static final String COPY_ID = ("copy_id").toLowerCase();
	private static final String MDISK_GROUP_ID = ("mdisk_grp_id")
			.toLowerCase();
	private static final String MDISK_GROUP_NAME = ("mdisk_grp_name")
			.toLowerCase();
	private static final String CAPACITY = ("capacity").toLowerCase();
	private static final String USED_CAPACITY = ("used_capacity").toLowerCase();
	private static final String REAL_CAPACITY = ("real_capacity").toLowerCase();
	private static final String FREE_CAPACITY = ("free_capacity").toLowerCase();
	private static final String OVERALLOCATION = ("overallocation")
			.toLowerCase();
	private static final String AUTOEXPAND = ("autoexpand").toLowerCase();
	private static final String WARNING = ("warning").toLowerCase();
	private static final String GRAINSIZE = ("grainsize").toLowerCase();

	private Map<String, String> propertiesMap;

	/**
	 * Constructs a VDiskSE object from a map.
	 * 
	 * @param propertiesMap a map of properties
	 */
	public VDiskSE(Map<String, String> propertiesMap) {
		this.propertiesMap = propertiesMap;
		// A null map is replaced by an empty one, so getters return null or -1 instead of
		// throwing.
		if (this.propertiesMap == null) {
			this.propertiesMap = new HashMap<String, String>();
		}
	}

	/**
	 * Virtual disk ID
	 * 
	 * @return vdisk ID
	 */
	public int getVdiskId() {
		try {
			// Missing or non-numeric ids give -1. equals relies on this value, so two objects
			// without an id compare equal.
			return Integer.parseInt(propertiesMap.get(VDISK_ID));
		} catch (Throwable t) {
			return -1;
		}
	}

	/**
	 * Name of the Virtual disk SE.
	 * 
	 * @return vdisk name
	 */
	public String getVdiskName() {
		return propertiesMap.get(VDISK_NAME);
	}

	/**
	 * Copy identity (ID)
	 * 
	 * @return copy ID
	 */
	public int getCopyId() {
		try {
			return Integer.parseInt(propertiesMap.get(COPY_ID));
		} catch (Throwable t) {
			return -1;
		}
	}

	/**
	 * ID of the mdisk group involved in the vdisk
	 * 
	 * @return mdisk group ID
	 */
	public int getMdiskGroupId() {
		try {
			return Integer.parseInt(propertiesMap.get(MDISK_GROUP_ID));
		} catch (Throwable t) {
			return -1;
		}
	}

	/**
	 * Name of the mdisk group involved in the vdisk
	 * 
	 * @return mdisk group name
	 */
	public String getMdiskGroupName() {
		return propertiesMap.get(MDISK_GROUP_NAME);
	}

	/**
	 * Capacity of the vdisk in bytes
	 * 
	 * @return capacity in bytes
	 */
	public long getCapacity() {
		try {
			// Capacity values are parsed as long so sizes beyond the int range survive. Gives -1
			// when absent or unparseable.
			return Long.parseLong(propertiesMap.get(CAPACITY));
		} catch (Throwable t) {
			return -1;
		}
	}

	/**
	 * Used capacity of the vdisk in bytes
	 * 
	 * @return used capacity in bytes
	 */
	public long getUsedCapacity() {
		try {
			return Long.parseLong(propertiesMap.get(USED_CAPACITY));
		} catch (Throwable t) {
			return -1;
		}
	}

	/**
	 * Real capacity of the vdisk in bytes
	 * 
	 * @return real capacity in bytes
	 */
	public long getRealCapacity() {
		try {
			return Long.parseLong(propertiesMap.get(REAL_CAPACITY));
		} catch (Throwable t) {
			return -1;
		}
	}

	/**
	 * Free capacity of the vdisk in bytes
	 * 
	 * @return free capacity in bytes
	 */
	public long getFreeCapacity() {
		try {
			return Long.parseLong(propertiesMap.get(FREE_CAPACITY));
		} catch (Throwable t) {
			return -1;
		}
	}

	/**
	 * Overallocation
	 * 
	 * @return overallocation
	 */
	public long getOverallocation() {
		try {
			// Parsed as a whole number. A value with a fraction or any suffix gives -1.
			return Long.parseLong(propertiesMap.get(OVERALLOCATION));
		} catch (Throwable t) {
			return -1;
		}
	}

	/**
	 * Autoexpand enabled
	 * 
	 * @return autoexpand
	 */
	public String getAutoexpand() {
		return propertiesMap.get(AUTOEXPAND);
	}

	/**
	 * Warning
	 * 
	 * @return warning
	 */
	public int getWarning() {
		try {
			return Integer.parseInt(propertiesMap.get(WARNING));
		} catch (Throwable t) {
			return -1;
		}
	}

	/**
	 * Grainsize
	 * 
	 * @return grainsize
	 */
	public int getGrainsize() {
		try {
			return Integer.parseInt(propertiesMap.get(GRAINSIZE));
		} catch (Throwable t) {
			return -1;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer text = new StringBuffer("vdiskSE {");
		text.append("vdiskId=").append(getVdiskId()).append(", ");
		text.append("vdiskName=").append(getVdiskName()).append(", ");
		text.append("copyId=").append(getCopyId()).append(", ");
		text.append("mdiskGroupId=").append(getMdiskGroupId()).append(", ");
		text.append("mdiskGroupName=").append(getMdiskGroupName()).append(", ");
		text.append("capacity=").append(getCapacity()).append(", ");
		text.append("usedCapacity=").append(getUsedCapacity()).append(", ");
		text.append("realCapacity=").append(getRealCapacity()).append(", ");
		text.append("freeCapacity=").append(getFreeCapacity()).append(", ");
		text.append("overallocation=").append(getOverallocation()).append(", ");
		text.append("autoexpand=").append(getAutoexpand()).append(", ");
		text.append("warning=").append(getWarning()).append(", ");
		text.append("grainsize=").append(getGrainsize()).append(" }");
		return text.toString();
	}

	@Override
	public boolean equals(Object o) {
		// Equality rests on the vdisk id alone. Copy id and capacities are ignored, so two copies
		// of one vdisk are equal.
		if (o == null) return false;
		if (o instanceof VDiskSE) {
			VDiskSE that = (VDiskSE)o;
			return (this.getVdiskId() == that.getVdiskId());
		}
		// A VDisk with the same id also counts as equal. Its id comes from getId, which gives the
		// same -1 for a missing value.
		if (o instanceof VDisk) {
			VDisk that = (VDisk)o;
			return (this.getVdiskId() == that.getId());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getVdiskId();
	}
}
