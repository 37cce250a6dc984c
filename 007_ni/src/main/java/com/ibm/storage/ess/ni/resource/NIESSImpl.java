/*
 * Holds a storage image as a record set once through a long positional constructor; most fields
 * are final and only some have getters. The software product IDs can be replaced through
 * setSoftwarePIDs, which, unlike the setters of the other resources, registers no change through
 * addChangedMethod. The two encryption-group arrays are not final and are not constructor
 * parameters.
 */
package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NIESS;
import com.ibm.storage.ess.ni.application.resource.NISoftwarePID;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeGroupID;
import com.ibm.storage.ess.ni.option.config.NIESSState;

/**
 * A storage image as it reports itself: names and notes, ESSNet copy services, its state, its model and the
 * settings of Easy Tier, I/O priority management, mirroring and RAID. Two of its numbers are not carried by the
 * event record (spare1, spare2). The encryption group figures come from the query of the storage image.
 */
public class NIESSImpl extends NIResourceImpl implements NIESS {
    private static final long serialVersionUID = 1L;

    private final NIESSID id;
    private final String userName;
    private final String notes;
    private final boolean essNetCSEnabled;
    private final boolean secondFlag;
    private final NIVolumeGroupID allowedEssNetCS;
    private final NIESSState state;
    private final NIESSState targetState;
    private final String model;
    private final int numberOfEncryptionGroupsSupported;
    private final int ZHyperLinkReadStatus;
    private final int ZHyperLinkWriteStatus;
    private final int spare1;
    private final String bundleVersion;
    private final boolean smartTierAutoDataMode;
    private final int smartTierMode;
    private final int smartTierMonitoringMode;
    private final int ioPriorityManagementMode;
    private final int spare2;
    private final int mirrorCoordinationMode;
    private final String flashReplication;
    private final int ssdRaid10SwitchSetting;
    private final int nlRaid10SwitchSetting;
    private final int ssdRaid6SwitchSetting;
    private final int spaceReservation;
    private final int allocationPreference;
    private final String[] solidStateDrives;
    private final String[] nearLineSASDrives;
    private final String[] nearLineSATADrives;
    private final String[] fibreChannelDrives;
    private final int raid5LargeCapacity;
    private final int predictiveErrorScreeningPriority;
    private final int ssdPredictedFailureAvoidance;
    private final int raid5Manufacturing;
    private final int raid5Rpq;
    /**
     * No constructor parameter sets these arrays, so they stay null (the Java default) until
     * something assigns them.
     */
    private String[][] encryptionGroupsLastSuccessfulPKR;
    private String[][] encryptionGroupsLastFailedPKR;
    /**
     * Starts as an empty array, so getSoftwarePIDs gives a non-null value until a setter passes
     * null.
     */
    private NISoftwarePID[] softwarePIDs = new NISoftwarePID[0];

    /**
     * The arguments are positional, and many neighbours share a type, such as
     * ZHyperLinkReadStatus, ZHyperLinkWriteStatus and spare1, which are all int. Passing them in
     * the wrong order compiles but stores the values in the wrong fields. The drive arrays are
     * stored as given, without copying.
     */
    public NIESSImpl(NIESSID id, String userName, String notes, boolean essNetCSEnabled, boolean secondFlag, NIVolumeGroupID allowedEssNetCS, NIESSState state, NIESSState targetState, String model, int numberOfEncryptionGroupsSupported, int ZHyperLinkReadStatus, int ZHyperLinkWriteStatus, int spare1, String bundleVersion, boolean smartTierAutoDataMode, int smartTierMode, int smartTierMonitoringMode, int ioPriorityManagementMode, int spare2, int mirrorCoordinationMode, String flashReplication, int ssdRaid10SwitchSetting, int nlRaid10SwitchSetting, int ssdRaid6SwitchSetting, int spaceReservation, int allocationPreference, String[] solidStateDrives, String[] nearLineSASDrives, String[] nearLineSATADrives, String[] fibreChannelDrives, int raid5LargeCapacity, int predictiveErrorScreeningPriority, int ssdPredictedFailureAvoidance, int raid5Manufacturing, int raid5Rpq) {
        this.id = id;
        this.userName = userName;
        this.notes = notes;
        this.essNetCSEnabled = essNetCSEnabled;
        this.secondFlag = secondFlag;
        this.allowedEssNetCS = allowedEssNetCS;
        this.state = state;
        this.targetState = targetState;
        this.model = model;
        this.numberOfEncryptionGroupsSupported = numberOfEncryptionGroupsSupported;
        this.ZHyperLinkReadStatus = ZHyperLinkReadStatus;
        this.ZHyperLinkWriteStatus = ZHyperLinkWriteStatus;
        this.spare1 = spare1;
        this.bundleVersion = bundleVersion;
        this.smartTierAutoDataMode = smartTierAutoDataMode;
        this.smartTierMode = smartTierMode;
        this.smartTierMonitoringMode = smartTierMonitoringMode;
        this.ioPriorityManagementMode = ioPriorityManagementMode;
        this.spare2 = spare2;
        this.mirrorCoordinationMode = mirrorCoordinationMode;
        this.flashReplication = flashReplication;
        this.ssdRaid10SwitchSetting = ssdRaid10SwitchSetting;
        this.nlRaid10SwitchSetting = nlRaid10SwitchSetting;
        this.ssdRaid6SwitchSetting = ssdRaid6SwitchSetting;
        this.spaceReservation = spaceReservation;
        this.allocationPreference = allocationPreference;
        this.solidStateDrives = solidStateDrives;
        this.nearLineSASDrives = nearLineSASDrives;
        this.nearLineSATADrives = nearLineSATADrives;
        this.fibreChannelDrives = fibreChannelDrives;
        this.raid5LargeCapacity = raid5LargeCapacity;
        this.predictiveErrorScreeningPriority = predictiveErrorScreeningPriority;
        this.ssdPredictedFailureAvoidance = ssdPredictedFailureAvoidance;
        this.raid5Manufacturing = raid5Manufacturing;
        this.raid5Rpq = raid5Rpq;
    }

    public NIESSID getID() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getNotes() {
        return notes;
    }

    public boolean isEssNetCSEnabled() {
        return essNetCSEnabled;
    }

    public NIVolumeGroupID getAllowedEssNetCS() {
        return allowedEssNetCS;
    }

    public String getModel() {
        return model;
    }

    public int getNumberOfEncryptionGroupsSupported() {
        return numberOfEncryptionGroupsSupported;
    }

    public int getZHyperLinkReadStatus() {
        return ZHyperLinkReadStatus;
    }

    public int getZHyperLinkWriteStatus() {
        return ZHyperLinkWriteStatus;
    }

    public String getBundleVersion() {
        return bundleVersion;
    }

    public int getSmartTierMode() {
        return smartTierMode;
    }

    public int getSmartTierMonitoringMode() {
        return smartTierMonitoringMode;
    }

    public int getIoPriorityManagementMode() {
        return ioPriorityManagementMode;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it reach this object.
     */
    public String[][] getEncryptionGroupsLastSuccessfulPKR() {
        return encryptionGroupsLastSuccessfulPKR;
    }

    public String[][] getEncryptionGroupsLastFailedPKR() {
        return encryptionGroupsLastFailedPKR;
    }

    /** The software product IDs installed on the image. */
    public NISoftwarePID[] getSoftwarePIDs() {
        return softwarePIDs;
    }

    /**
     * Stores the given array reference and registers no change through addChangedMethod.
     */
    public void setSoftwarePIDs(NISoftwarePID[] softwarePIDs) {
        this.softwarePIDs = softwarePIDs;
    }
}
