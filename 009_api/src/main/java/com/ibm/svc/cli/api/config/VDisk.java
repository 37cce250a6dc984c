package com.ibm.svc.cli.api.config;

import java.util.HashMap;
import java.util.Map;

/**
 * VDisk object. Contains all the properties of the VDisk object.
 */
public class VDisk {
	/**
	 * Keys are lower-cased because the query parsers lower-case every column and field name before
	 * storing it. A key with capitals would never match.
	 */
	private static final String ID = ("id").toLowerCase();
	private static final String NAME = ("name").toLowerCase();
	private static final String IO_GROUP_ID = ("IO_group_id").toLowerCase();
	private static final String IO_GROUP_NAME = ("IO_group_name")
			.toLowerCase();
	private static final String STATUS = ("status").toLowerCase();
	private static final String MDISK_GROUP_ID = ("mdisk_grp_id")
			.toLowerCase();
	private static final String MDISK_GROUP_NAME = ("mdisk_grp_name")
			.toLowerCase();
	private static final String CAPACITY = ("capacity").toLowerCase();
	private static final String TYPE = ("type").toLowerCase();
	private static final String FORMATTED = ("formatted").toLowerCase();
	private static final String MDISK_ID = ("mdisk_id").toLowerCase();
	private static final String MDISK_NAME = ("mdisk_name").toLowerCase();
	private static final String FC_ID = ("FC_id").toLowerCase();
	private static final String FC_NAME = ("FC_name").toLowerCase();
	private static final String RC_ID = ("RC_id").toLowerCase();
	private static final String RC_NAME = ("RC_name").toLowerCase();
	private static final String VDISK_UID = ("vdisk_UID").toLowerCase();
	private static final String THROTTLING = ("throttling").toLowerCase();
	private static final String PREFERRED_NODE_ID = ("preferred_node_id")
			.toLowerCase();
	private static final String FAST_WRITE_STATE = ("fast_write_state")
			.toLowerCase();
	private static final String CACHE = ("cache").toLowerCase();
	private static final String UDID = ("udid").toLowerCase();
	private static final String FC_MAP_COUNT = ("fc_map_count").toLowerCase();
	private static final String SYNC_RATE = ("sync_rate").toLowerCase();
	private static final String COPY_COUNT = ("copy_count").toLowerCase();
	/**
	 * The caller's map is kept by reference, so later changes to that map show through the
	 * getters.
	 */
	private Map<String, String> propertiesMap;

	/**
	 * Constructs a VDisk object from a map.
	 * 
	 * @param propertiesMap a map of properties
	 */
	public VDisk(Map<String, String> propertiesMap) {
		this.propertiesMap = propertiesMap;
		// A null map becomes an empty one, so every getter still works. String getters then return
		// null and numeric getters return -1.
		if (this.propertiesMap == null) {
			this.propertiesMap = new HashMap<String, String>();
		}
	}

	/**
	 * ID of the vdisk
	 * 
	 * @return vdisk ID
	 */
	public int getId() {
		// Integer.parseInt fails on a missing key (null) and on text that is not an integer, such
		// as a blank. Both give -1, so -1 cannot tell a missing id from an unparseable one.
		try {
			return Integer.parseInt(propertiesMap.get(ID));
		} catch (Throwable t) {
			return -1;
		}
	}

	/**
	 * Name of the vdisk
	 * 
	 * @return vdisk name
	 */
	public String getName() {
		return propertiesMap.get(NAME);
	}

	/**
	 * ID of the IO group for the vdisk
	 * 
	 * @return iogroup ID
	 */
	public int getIoGroupId() {
		try {
			// Same -1 rule as getId: absent or non-numeric text gives -1.
			return Integer.parseInt(propertiesMap.get(IO_GROUP_ID));
		} catch (Throwable t) {
			return -1;
		}
	}

	/**
	 * Name of the IO group for the vdisk
	 * 
	 * @return io group name
	 */
	public String getIoGroupName() {
		return propertiesMap.get(IO_GROUP_NAME);
	}

	/**
	 * Determines if the volume is on a recovery IO group.
	 * 
	 * @return boolean to determine if volume is on recovery IO Group
	 */
	public boolean isOnRecoveryIoGroup() {
		// Passes the IO group name to IOGroup. The name is null when the column was absent.
		return IOGroup.isRecoveryIOGroupName(this.getIoGroupName());
	}

	/**
	 * Status of the vdisk
	 * 
	 * @return vdisk status
	 */
	public String getStatus() {
		return propertiesMap.get(STATUS);
	}

	/**
	 * ID of the mdisk groups involved in the vdisk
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
	 * Name of the mdisk groups involved in the vdisk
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
			// Parsed as long, so values above Integer.MAX_VALUE (2147483647) are kept. Gives -1
			// when missing or non-numeric.
			return Long.parseLong(propertiesMap.get(CAPACITY));
		} catch (Throwable t) {
			return -1;
		}
	}

	/**
	 * Type of vdisk
	 * 
	 * @return vdisk type
	 */
	public String getType() {
		return propertiesMap.get(TYPE);
	}

	/**
	 * Formatted state of the vdisk
	 * 
	 * @return formatted state
	 */
	public String getFormatted() {
		return propertiesMap.get(FORMATTED);
	}

	/**
	 * MDisk ID
	 * 
	 * @return mdisk ID
	 */
	public int getMDiskId() {
		try {
			return Integer.parseInt(propertiesMap.get(MDISK_ID));
		} catch (Throwable t) {
			return -1;
		}
	}

	/**
	 * MDisk name
	 * 
	 * @return mdisk name
	 */
	public String getMDiskName() {
		return propertiesMap.get(MDISK_NAME);
	}

	/**
	 * FC ID
	 * 
	 * @return fc id
	 */
	public int getFcId() {
		try {
			return Integer.parseInt(propertiesMap.get(FC_ID));
		} catch (Throwable t) {
			return -1;
		}
	}

	/**
	 * FC name
	 * 
	 * @return fc name
	 */
	public String getFcName() {
		return propertiesMap.get(FC_NAME);
	}

	/**
	 * RC ID
	 * 
	 * @return rc id
	 */
	public int getRcId() {
		try {
			return Integer.parseInt(propertiesMap.get(RC_ID));
		} catch (Throwable t) {
			return -1;
		}
	}

	/**
	 * RC name
	 * 
	 * @return rc name
	 */
	public String getRcName() {
		return propertiesMap.get(RC_NAME);
	}

	/**
	 * UID of the vdisk
	 * 
	 * @return vdisk uid
	 */
	public String getUid() {
		return propertiesMap.get(VDISK_UID);
	}

	/**
	 * Flash copy map count.
	 * 
	 * @return flash copy map count
	 */
	public int getFcMapCount() {
		try {
			// -1 marks a missing or non-numeric count, so callers must not read it as zero maps.
			return Integer.parseInt(propertiesMap.get(FC_MAP_COUNT));
		} catch (Throwable t) {
			return -1;
		}
	}

	/**
	 * Throttling
	 * 
	 * @return throttling
	 */
	public int getThrottlingCount() {
		try {
			// Parsed as a plain int. Any text that is not a bare integer gives -1.
			return Integer.parseInt(propertiesMap.get(THROTTLING));
		} catch (Throwable t) {
			return -1;
		}
	}

	/**
	 * Preferred Node Id
	 * 
	 * Returns default value (-1) when not available.
	 * 
	 * @return preferred node id
	 */
	public int getPreferredNodeId() {
		try {
			return Integer.parseInt(propertiesMap.get(PREFERRED_NODE_ID));
		} catch (Throwable t) {
			return -1;
		}
	}

	/**
	 * Fast write state
	 * 
	 * Returns default value (null) when not available.
	 * 
	 * @return fast write state
	 */
	public String getFastWriteState() {
		return propertiesMap.get(FAST_WRITE_STATE);
	}

	/**
	 * Cache mode
	 * 
	 * Returns default value (null) when not available.
	 * 
	 * @return vdisk cache mode
	 */
	public String getCacheMode() {
		return propertiesMap.get(CACHE);
	}

	/**
	 * UDID
	 * 
	 * Returns default value (null) when not available.
	 * 
	 * @return vdisk UDID
	 */
	public String getUDID() {
		return propertiesMap.get(UDID);
	}

	/**
	 * Sync rate
	 * 
	 * Returns default value (-1) when not available.
	 * 
	 * @return vdisk sync rate
	 */
	public int getSyncRate() {
		try {
			return Integer.parseInt(propertiesMap.get(SYNC_RATE));
		} catch (Throwable t) {
			return -1;
		}
	}

	/**
	 * Copy count
	 * 
	 * Returns default value (-1) when not available.
	 * 
	 * @return vdisk copy count
	 */
	public int getCopyCount() {
		try {
			// -1 here means the value was missing or unparseable. It is never a real count.
			return Integer.parseInt(propertiesMap.get(COPY_COUNT));
		} catch (Throwable t) {
			return -1;
		}
	}

	// ///////////////////////////////
	// Miscellaneous Utilities
	// ///////////////////////////////

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Lists only a subset of the fields. Missing numbers print as -1 and missing strings as
		// "null".
		StringBuffer text = new StringBuffer("vdisk {");
		text.append("id=").append(getId()).append(", ");
		text.append("name=").append(getName()).append(", ");
		text.append("ioGroupId=").append(getIoGroupId()).append(", ");
		text.append("ioGroupName=").append(getIoGroupName()).append(", ");
		text.append("status=").append(getStatus()).append(", ");
		text.append("mdiskGroupId=").append(getMdiskGroupId()).append(", ");
		text.append("mdiskGroupName=").append(getMdiskGroupName()).append(", ");
		text.append("capacity=").append(getCapacity()).append(", ");
		text.append("type=").append(getType()).append(", ");
		text.append("fcId=").append(getFcId()).append(", ");
		text.append("fcName=").append(getFcName()).append(", ");
		text.append("rcId=").append(getRcId()).append(", ");
		text.append("rcName=").append(getRcName()).append(", ");
		text.append("uid=").append(getUid()).append(", ");
		text.append("fcMapCount=").append(getFcMapCount()).append(" }");
		return text.toString();
	}
}
