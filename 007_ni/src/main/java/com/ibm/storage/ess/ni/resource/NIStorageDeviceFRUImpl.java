/*
 * Holds the attributes reported for one storage device FRU, almost all fixed by the constructor
 * and returned unchanged by getters. The only value that can change afterwards is dualLoop:
 * setDualLoop stores it and records its own name in the changed-method list inherited from
 * NIResourceImpl. The disk identifier, the two times and the part number are not constructor
 * arguments, so their getters return 0 or null.
 */
package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NIStorageDeviceFRU;
import com.ibm.storage.ess.ni.identifiers.NIArraySiteID;
import com.ibm.storage.ess.ni.identifiers.NIEnclosureID;
import com.ibm.storage.ess.ni.identifiers.NIFRUID;

/**
 * A storage device (disk) FRU as the storage image reports it.
 */
public class NIStorageDeviceFRUImpl extends NIResourceImpl implements NIStorageDeviceFRU {
    private static final long serialVersionUID = 1L;

    private final NIFRUID id;
    private final String locationCode;
    private final int rackNumber;
    private final int diskState;
    private final int enclosureNumber;
    private final NIEnclosureID enclosureID;
    private final int deviceAdapterPairID;
    /**
     * Kept by reference: the constructor stores the caller's array and getInterfaceIdentifier
     * hands out that same array.
     */
    private final int[] interfaceIdentifier;
    private final int diskCapacity;
    private final int diskRPM;
    private final String diskInterfaceType;
    private final int diskInterfaceRate;
    private final int diskUsage;
    private final int diskClass;
    private final int arraySitePosition;
    private final NIArraySiteID arraySite;
    private final String diskSerialNumber;
    /**
     * Not final because setDualLoop can replace it after construction.
     */
    private int dualLoop;
    private final String migrationDiskSerialNumber;
    private final int temperatureStatus;
    private final int serviceState;
    private final String ddmName;
    private final String DDMType;
    private final String ECLevel;
    private final String firmwareLevel;
    private final boolean diskEncryptionSupported;
    private final int diskFormFactor;
    private final int DAPairType;
    private final int enduranceValue;
    /**
     * These four fields are assigned nowhere in this class, so they keep the Java defaults: 0 for
     * the identifier, null for the three strings.
     */
    private int diskIdentifier;
    private String timeIn;
    private String timeOut;
    private String partNumber;

    /**
     * Stores each of the 29 arguments in the field of the same name, with no checks. Many
     * neighbours share a type, such as the four ints from diskInterfaceRate to arraySitePosition
     * or the four strings from ddmName to firmwareLevel, so passing two of them in the wrong order
     * still compiles and shows up only as wrong values.
     */
    public NIStorageDeviceFRUImpl(NIFRUID id, String locationCode, int rackNumber, int diskState, int enclosureNumber, NIEnclosureID enclosureID, int deviceAdapterPairID, int[] interfaceIdentifier, int diskCapacity, int diskRPM, String diskInterfaceType, int diskInterfaceRate, int diskUsage, int diskClass, int arraySitePosition, NIArraySiteID arraySite, String diskSerialNumber, int dualLoop, String migrationDiskSerialNumber, int temperatureStatus, int serviceState, String ddmName, String DDMType, String ECLevel, String firmwareLevel, boolean diskEncryptionSupported, int diskFormFactor, int DAPairType, int enduranceValue) {
        this.id = id;
        this.locationCode = locationCode;
        this.rackNumber = rackNumber;
        this.diskState = diskState;
        this.enclosureNumber = enclosureNumber;
        this.enclosureID = enclosureID;
        this.deviceAdapterPairID = deviceAdapterPairID;
        this.interfaceIdentifier = interfaceIdentifier;
        this.diskCapacity = diskCapacity;
        this.diskRPM = diskRPM;
        this.diskInterfaceType = diskInterfaceType;
        this.diskInterfaceRate = diskInterfaceRate;
        this.diskUsage = diskUsage;
        this.diskClass = diskClass;
        this.arraySitePosition = arraySitePosition;
        this.arraySite = arraySite;
        this.diskSerialNumber = diskSerialNumber;
        this.dualLoop = dualLoop;
        this.migrationDiskSerialNumber = migrationDiskSerialNumber;
        this.temperatureStatus = temperatureStatus;
        this.serviceState = serviceState;
        this.ddmName = ddmName;
        this.DDMType = DDMType;
        this.ECLevel = ECLevel;
        this.firmwareLevel = firmwareLevel;
        this.diskEncryptionSupported = diskEncryptionSupported;
        this.diskFormFactor = diskFormFactor;
        this.DAPairType = DAPairType;
        this.enduranceValue = enduranceValue;
    }

    /**
     * The FRU ID given to the constructor; it overrides NIResourceImpl.getID, which returns null.
     */
    public NIFRUID getID() {
        return id;
    }

    public int getEnclosureNumber() {
        return enclosureNumber;
    }

    public NIEnclosureID getEnclosureID() {
        return enclosureID;
    }

    public int getDeviceAdapterPairID() {
        return deviceAdapterPairID;
    }

    /**
     * Returns the stored array itself, not a copy, so changes made through it are seen by every
     * later caller.
     */
    public int[] getInterfaceIdentifier() {
        return interfaceIdentifier;
    }

    public int getDiskCapacity() {
        return diskCapacity;
    }

    public int getDiskRPM() {
        return diskRPM;
    }

    public String getDiskInterfaceType() {
        return diskInterfaceType;
    }

    public int getDiskInterfaceRate() {
        return diskInterfaceRate;
    }

    public int getDiskUsage() {
        return diskUsage;
    }

    public int getDiskClass() {
        return diskClass;
    }

    public int getArraySitePosition() {
        return arraySitePosition;
    }

    public NIArraySiteID getArraySite() {
        return arraySite;
    }

    public String getDiskSerialNumber() {
        return diskSerialNumber;
    }

    public int getDualLoop() {
        return dualLoop;
    }

    /**
     * Records "setDualLoop" once however often it is called; the dualLoop passed to the
     * constructor is not recorded.
     */
    public void setDualLoop(int dualLoop) {
        this.dualLoop = dualLoop;
        addChangedMethod("setDualLoop");
    }

    public String getMigrationDiskSerialNumber() {
        return migrationDiskSerialNumber;
    }

    public int getServiceState() {
        return serviceState;
    }

    public String getDdmName() {
        return ddmName;
    }

    public String getDDMType() {
        return DDMType;
    }

    public String getECLevel() {
        return ECLevel;
    }

    public String getFirmwareLevel() {
        return firmwareLevel;
    }

    public boolean isDiskEncryptionSupported() {
        return diskEncryptionSupported;
    }

    public int getDiskFormFactor() {
        return diskFormFactor;
    }

    public int getDAPairType() {
        return DAPairType;
    }

    public int getEnduranceValue() {
        return enduranceValue;
    }

    public int getDiskIdentifier() {
        return diskIdentifier;
    }

    public String getTimeIn() {
        return timeIn;
    }

    public String getTimeOut() {
        return timeOut;
    }

    public String getPartNumber() {
        return partNumber;
    }
}
