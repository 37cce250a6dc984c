package com.ibm.storage.ess.ni.application.resource;

import com.ibm.storage.ess.ni.identifiers.NIArraySiteID;
import com.ibm.storage.ess.ni.identifiers.NIEnclosureID;

/**
 * A storage device FRU. The disk class and form factor constants are inherited from the two
 * extended interfaces.
 */
public interface NIStorageDeviceFRU extends NIFRU, NIDiskClassConstants, NIDiskFormFactorConstants {
    /** Disk State when disk is in normal state (i.e.: not in any deferred service, migration state) */
    public static final int STATE_NORMAL = 0;
    /**
     * Values 1 to 10 mark install, format, rebuild, migration and failure phases. Only 0 is the
     * normal state.
     */
    public static final int STATE_INSTALLING = 1;
    public static final int STATE_VERIFYING = 2;
    public static final int STATE_FORMATTING = 3;
    public static final int STATE_INITIALIZING = 4;
    public static final int STATE_CERTIFYING = 5;
    public static final int STATE_REBUILDING = 6;
    public static final int STATE_MIGRATION_TARGET = 7;
    public static final int STATE_MIGRATING_SOURCE = 8;
    public static final int STATE_FAILED = 9;
    public static final int STATE_FAILED_DEFERRED_SERVICE = 10;

    //----- disk usage values
    /** Disk's Array Site Usage: The Array Site this disk occupies is currently Unassigned. */
    public static final int DISK_USAGE_UNASSIGNED = 0;

    /** Disk's Array Site Usage: The Array Site this disk occupies is currently Unconfigured. */
    public static final int DISK_USAGE_UNCONFIGURED = 1;

    /** Disk's Array Site Usage: The Array Site this disk occupies is currently Configured as a Disk Spare and
     * a Disk Spare must be installed. */
    public static final int DISK_USAGE_SPARE_REQUIRED = 2;

    /** Disk's Array Site Usage: The Array Site this disk occupies is currently Configured as a Disk Spare and
     * the additional Spare criteria for the Array Site is currently met. */
    public static final int DISK_USAGE_SPARE_NOT_REQUIRED = 3;

    /** Disk's Array Site Usage: The Array Site this disk occupies is currently Assigned and a member of an Array. */
    public static final int DISK_USAGE_ARRAY_MEMBER = 4;

    // service state constants
    public static final int SERVICE_STATE_NO_SERVICE = 0;
    public static final int SERVICE_STATE_INSTALL = 1;
    public static final int SERVICE_STATE_REPAIR = 2;
    public static final int SERVICE_STATE_FORMAT_ARRAY_SITE = 3;

    /**
     * Positive endurance values are ten times the rating their names give: 100 means 10, 30 means
     * 3, 10 means 1, and 1 means below 1. Zero and negative values are markers, so numeric
     * comparison holds only among positive values.
     */
    public static final int ENDURANCE_VALUE_UNDEFINED = -2;
    public static final int ENDURANCE_VALUE_10 = 100;
    public static final int ENDURANCE_VALUE_3 = 30;
    public static final int ENDURANCE_VALUE_1 = 10;
    public static final int ENDURANCE_VALUE_LESS_THAN_1 = 1;
    /**
     * A spinning drive has a marker of its own, separate from unknown (0) and undefined (-2).
     */
    public static final int ENDURANCE_VALUE_SPINNING_DRIVE = -1;
    public static final int ENDURANCE_VALUE_UNKNOWN = 0;

    int getDiskIdentifier(); // DIMM Slot or Disk Bay location

    int getEnclosureNumber();

    // interface identifier array contains binId, adapterId and portId
    int[] getInterfaceIdentifier();

    int getDeviceAdapterPairID();

    int getDiskCapacity();

    int getDiskRPM();

    String getDiskInterfaceType();

    int getDiskInterfaceRate();

    int getDiskUsage();

    int getArraySitePosition();

    NIArraySiteID getArraySite();

    String getMigrationDiskSerialNumber();

    String getDiskSerialNumber();

    int getDiskClass();
    
    String getDdmName();

    int getServiceState();

    /**
     * @return the enclosureID
     */
    NIEnclosureID getEnclosureID();

    /**
     * @return the dual loop
     */
    int getDualLoop();

    /**
     * @param dualLoop the dual loop to set
     */
    void setDualLoop(int dualLoop);

    String getTimeIn();

    String getTimeOut();

    String getDDMType();

    String getPartNumber();

    String getECLevel();

    String getFirmwareLevel();

    boolean isDiskEncryptionSupported();

    int getDiskFormFactor();

    int getDAPairType();

    int getEnduranceValue();
}
