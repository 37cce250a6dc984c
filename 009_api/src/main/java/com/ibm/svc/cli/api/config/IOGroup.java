package com.ibm.svc.cli.api.config;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a IO Group object.
 */

public class IOGroup { 
	/**
	 * Internal variable for identifying the recovery IO group record.
	 */
	private static final String RECOVERY_IO_GROUP_NAME = "recovery_io_grp";
	
	/**
	 * Internal variable for identifying the 'id' property.
	 */
	private static final String ID = "id".toLowerCase();
	
	/**
	 * Internal variable for identifying the 'name' property.
	 */
	private static final String NAME = "name".toLowerCase();
	
	/**
	 * Internal variable for identifying the 'node_count' property.
	 */
	private static final String NODE_COUNT = "node_count".toLowerCase();
	
	/**
	 * Internal variable for identifying the 'vdisk_count' property.
	 */
	private static final String VDISK_COUNT = "vdisk_count".toLowerCase();
	
	/**
	 * Internal variable for identifying the 'host_count' property.
	 */
	private static final String HOST_COUNT = "host_count".toLowerCase();
	
	/**
	 * The properties are held by reference. Keys must be lower case to match the lowercased
	 * constants.
	 */
	private Map<String, String> propertiesMap;
	
	public IOGroup(Map<String, String> propertiesMap) {
		this.propertiesMap = propertiesMap;
		// A null map becomes an empty one. The getters then return -1 or null, and
		// isRecoveryIOGroup returns false.
		if (this.propertiesMap == null) { 
			this.propertiesMap = new HashMap<String, String>();
		}
	}
	
	/**
	 * Gets the IO Group ID.
	 */
	public int getID() { 
        // -1 stands for a missing or non-numeric id.
        try {
            String id = propertiesMap.get(ID);
            return Integer.parseInt(id);
        } catch (Throwable t) {
            return -1;
        }        
	}
	
	/**
	 * Gets the IO Group name.
	 */
	public String getName() { 
		return propertiesMap.get(NAME);
	}
	
	/**
	 * Gets the IO Group node count.
	 */
	public int getNodeCount() { 
		// The counts use -1, not 0, for missing or non-numeric values, so a returned 0 is a real
		// count.
		try {
			String nodeCount = propertiesMap.get(NODE_COUNT);
			return Integer.parseInt(nodeCount);
		} catch (Throwable t) {
			return -1;
		}
	}
	
	/**
	 * Gets the IO Group VDisk count.
	 */
	public int getVDiskCount() { 
		try { 
			String vdiskCount = propertiesMap.get(VDISK_COUNT);
			return Integer.parseInt(vdiskCount);
		} catch (Throwable t) {
			return -1;
		}
	}
	
	/**
	 * Gets the IO Group host count
	 */
	public int getHostCount() { 
		try {
			String hostCount = propertiesMap.get(HOST_COUNT);
			return Integer.parseInt(hostCount);
		} catch (Throwable t) {
			return -1;
		}
	}
	
	/**
	 * True only when the name equals "recovery_io_grp", ignoring case. A missing name gives false.
	 */
	public boolean isRecoveryIOGroup() { 
		return isRecoveryIOGroupName(this.getName());
	}
	
	/**
	 * Returns true if the IO group name matches the recoveryio name.
	 */
	static boolean isRecoveryIOGroupName(String ioGroupName) {
		// The constant is the receiver, so a null name returns false instead of throwing.
		return RECOVERY_IO_GROUP_NAME.equalsIgnoreCase(ioGroupName);
	}
	
	/**
	 * Gets a string representation.
	 */
	@Override
	public String toString() { 
		// For example: "iogroup {id=0, name=io_grp0, nodeCount=2, vdiskCount=5, hostCount=1}".
		// Missing numbers print as -1, and a missing name prints as "null".
		StringBuffer text = new StringBuffer("iogroup {");
		text.append("id=").append( this.getID() ).append(", ");
		text.append("name=").append( this.getName() ).append(", ");
		text.append("nodeCount=").append( this.getNodeCount() ).append(", ");
		text.append("vdiskCount=").append( this.getVDiskCount() ).append(", ");
		text.append("hostCount=").append( this.getHostCount() ).append("}");
		return text.toString();
	}
}
