package com.ibm.svc.cli.api.config;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a FlashCopy Relationship Object.
 * The methods 'supported' by this class are listed below:
 *  - getId
 *  - getName
 *  - getSourceVDiskId
 *  - getSourceVDiskName
 *  - getTargetVDiskId
 *  - getTargetVDiskName
 *  - getGroupId
 *  - getGroupName
 *  - getStatus
 *  - getProgress
 *  - getCopyRate
 *  - getStartTime
 *  - getDependentMappingsCount
 */

public class FlashCopyRelationship {
	
	/**
	 * Autodelete UNKNOWN value
	 */
	public final static int AUTODELETE_UNKNOWN = -1;
	/**
	 * Autodelete NO value
	 */
	public final static int AUTODELETE_NO = 0;
	/**
	 * Autodelete YES value
	 */
	public final static int AUTODELETE_YES = 1;
	
	/**
	 * Internal variable for identifying the 'id' property.
	 */
	private static final String ID = "id".toLowerCase();
	
	/**
	 * Internal variable for identifying the 'name' property.
	 */
	private static final String NAME = "name".toLowerCase();
	
	/**
	 * Internal variable for identifying the 'source_vdisk_id' property.
	 */
	private static final String SOURCE_VDISK_ID = "source_vdisk_id".toLowerCase();
	
	/**
	 * Internal variable for identifying the 'source_vdisk_name' property.
	 */
	private static final String SOURCE_VDISK_NAME = "source_vdisk_name".toLowerCase();

	/**
	 * Internal variable for identifying the 'target_vdisk_id' property.
	 */
	private static final String TARGET_VDISK_ID = "target_vdisk_id".toLowerCase();

	/**
	 * Internal variable for identifying the 'target_vdisk_name' property.
	 */
	private static final String TARGET_VDISK_NAME = "target_vdisk_name".toLowerCase();

	/**
	 * Internal variable for identifying the 'group_id' property.
	 */
	private static final String GROUP_ID = "group_id".toLowerCase();
	
	/**
	 * Internal variable for identifying the 'group_name' property.
	 */
	private static final String GROUP_NAME = "group_name".toLowerCase();
	
	/**
	 * Internal variable for identifying the 'status' property.
	 */
	private static final String STATUS = "status".toLowerCase();
	
	/**
	 * Internal variable for identifying the 'progress' property.
	 */
	private static final String PROGRESS = "progress".toLowerCase();
	
	/**
	 * Internal variable for identifying the 'copy_rate' property.
	 */
	private static final String COPY_RATE = "copy_rate".toLowerCase();
	
	/**
	 * Internal variable for identifying the 'start_time' property.
	 */
	private static final String START_TIME = "start_time".toLowerCase();
	
	/**
	 * Internal variable for identifying the 'dependent_mappings' property.
	 */
	private static final String DEPENDENT_MAPPINGS = "dependent_mappings".toLowerCase();
	
	/**
	 * Internal variables for identifying further properties.
	 */
	private static final String AUTODELETE = "autodelete".toLowerCase();
	private static final String CLEAN_PROGRESS = "clean_progress".toLowerCase();
	private static final String CLEAN_RATE = "clean_rate".toLowerCase();
	private static final String INCREMENTAL = "incremental".toLowerCase();
	private static final String DIFFERENCE = "difference".toLowerCase();
	private static final String GRAIN_SIZE = "grain_size".toLowerCase();
	private static final String IO_GROUP_ID = "IO_group_id".toLowerCase();
	private static final String IO_GROUP_NAME = "IO_group_name".toLowerCase();
	
	/**
	 * Variable holding the properties.
	 */
	private Map<String, String> propertiesMap;
	
	/**
	 * Public constructor that sets values. Note! No
	 * validation is performed when setting values.
	 */
	public FlashCopyRelationship(Map<String, String> properties) {
		// The map is kept by reference. Keys must be lower case, since the constants are
		// lowercased; "IO_group_id", for example, is looked up as "io_group_id".
		this.propertiesMap = properties;
		// A null map becomes an empty one, so every int getter returns -1 and every String getter
		// returns null.
		if (this.propertiesMap == null) { 
			this.propertiesMap = new HashMap<String, String>();
		}
	}
	
	/**
	 * Gets the FlashCopy Relationship ID.
	 */
	public int getId() {
        // -1 means the id is missing or is not a decimal integer. parseInt throws
        // NumberFormatException for null too, and that is caught here.
        try {
            String id = propertiesMap.get(ID);
            return Integer.parseInt(id);
        } catch (Throwable t) {
            return -1;
        }
	}
	
	/**
	 * Gets the FlashCopy Relationship name.
	 */
	public String getName() {
		return propertiesMap.get(NAME);
	}
	
	/**
	 * Gets the FlashCopy Source VDisk ID
	 */
	public int getSourceVDiskId() {
        try {
            String id = propertiesMap.get(SOURCE_VDISK_ID);
            return Integer.parseInt(id);
        } catch (Throwable t) {
            return -1;
        }
	}
	
	/**
	 * Gets the FlashCopy Source VDisk name.
	 */
	public String getSourceVDiskName() {
		return propertiesMap.get(SOURCE_VDISK_NAME);
	}
	
	/**
	 * Gets the FlashCopy Target VDisk ID
	 */
	public int getTargetVDiskId() {
        try {
            String id = propertiesMap.get(TARGET_VDISK_ID);
            return Integer.parseInt(id);
        } catch (Throwable t) {
            return -1;
        }
	}
	
	/**
	 * Gets the FlashCopy Target VDisk name.
	 */
	public String getTargetVDiskName() {
		return propertiesMap.get(TARGET_VDISK_NAME);
	}
	
	/**
	 * Gets the FlashCopy ConsistencyGroup ID.
	 */
	public int getGroupId() {
        try {
            String id = propertiesMap.get(GROUP_ID);
            return Integer.parseInt(id);
        } catch (Throwable t) {
            return -1;
        }
	}
	
	/**
	 * Gets the FlashCopy ConsistencyGroup name.
	 */
	public String getGroupName() {
		return propertiesMap.get(GROUP_NAME);
	}
	
	/**
	 * Gets the FlashCopy Relationship state/status.
	 */
	public int getStatus() {
        // A missing status makes statusStringToInt throw NullPointerException. The -1 returned
        // here equals STATUS_UNKNOWN, so a missing status and an unrecognised one look the same.
        // Matching ignores case, so "COPYING" gives 0x05.
        try {
            String status = propertiesMap.get(STATUS);
            return FlashCopyConsistencyGroup.statusStringToInt(status);
        } catch (Throwable t) {
            return -1;
        }
	}
	
	/**
	 * Gets the FlashCopy Relationship progress.
	 */
	public int getProgress() {
        // progress must be a plain integer. Text such as "50%" fails the parse and gives -1.
        try {
            String progress = propertiesMap.get(PROGRESS);
            return Integer.parseInt(progress);
        } catch (Throwable t) {
            return -1;
        }
	}
	
	/**
	 * Gets the FlashCopy Relationship copy_rate.
	 */
	public int getCopyRate() {
        try {
            String copyRate = propertiesMap.get(COPY_RATE);
            return Integer.parseInt(copyRate);
        } catch (Throwable t) {
            return -1;
        }
	}
	
	/**
	 * Gets the FlashCopy Relationship start time.
	 */
	public String getStartTime() {
		return propertiesMap.get(START_TIME);
	}
	
	/**
	 * Gets the FlashCopy Relationship dep mappings count
	 */
	public int getDependentMappingsCount() {
        // -1, not 0, means dependent_mappings is missing or unparseable. Callers must check for it
        // before treating the result as a count.
        try {
            String dependency = propertiesMap.get(DEPENDENT_MAPPINGS);
            return Integer.parseInt(dependency);
        } catch (Throwable t) {
            return -1;
        }
	}	
}
