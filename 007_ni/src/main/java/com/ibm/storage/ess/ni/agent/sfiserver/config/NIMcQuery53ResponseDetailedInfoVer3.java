/*
 * Extends the level 2 details with level 3 capacity figures and extent size flags, so a level 3
 * object can be used wherever level 2 details are expected. As with level 2, the fields are
 * package-private with no setters and are read through plain accessors. Because detailedInfo in
 * the query result is typed Object and every level 3 object is also a level 2 object, a caller
 * sorting by level has to test for this class before the level 2 class.
 */
package com.ibm.storage.ess.ni.agent.sfiserver.config;

/**
 * The details of an extent pool in the answer to query 53 at level 3: those of level 2 and the
 * pool's real and virtual capacities and its extent size flags.
 */
public class NIMcQuery53ResponseDetailedInfoVer3 extends NIMcQuery53ResponseDetailedInfoVer2 {
    /**
     * Like the inherited fields, these read 0 or false until code in this package sets them.
     */
    long allocatedRealCap;
    long allocatedRealCapForSrcDer;
    long allocatedRealCapForTgtDer;
    long allocatedRealCapacityForRepostory;
    long allocatedVirtualCapacity;
    long availableRealCapacity;
    long availableVirtualCapacity;
    long realCapInPreparationPhase;
    long reservedRealCapacity;
    long reservedVirtualCapacity;
    long restrictedRealCapacity;
    long sGCBackupVolumeAllocatedRealCapacity;
    long sizeOfVirCap;
    long stdVolsCapConfigured;
    long virCapInPreparationPhase;
    /**
     * The three extent size flags are stored independently; nothing here ties the two size flags
     * to extentSizesValid or to each other.
     */
    boolean extentSizesValid;
    boolean flag16MBExtents;
    boolean flag1GBExtents;

    public long getAllocatedRealCap() {
        return allocatedRealCap;
    }

    public long getAllocatedRealCapForSrcDer() {
        return allocatedRealCapForSrcDer;
    }

    public long getAllocatedRealCapForTgtDer() {
        return allocatedRealCapForTgtDer;
    }

    public long getAllocatedRealCapacityForRepostory() {
        return allocatedRealCapacityForRepostory;
    }

    public long getAllocatedVirtualCapacity() {
        return allocatedVirtualCapacity;
    }

    public long getAvailableRealCapacity() {
        return availableRealCapacity;
    }

    public long getAvailableVirtualCapacity() {
        return availableVirtualCapacity;
    }

    public long getRealCapInPreparationPhase() {
        return realCapInPreparationPhase;
    }

    public long getReservedRealCapacity() {
        return reservedRealCapacity;
    }

    public long getReservedVirtualCapacity() {
        return reservedVirtualCapacity;
    }

    public long getRestrictedRealCapacity() {
        return restrictedRealCapacity;
    }

    public long getSGCBackupVolumeAllocatedRealCapacity() {
        return sGCBackupVolumeAllocatedRealCapacity;
    }

    public long getSizeOfVirCap() {
        return sizeOfVirCap;
    }

    public long getStdVolsCapConfigured() {
        return stdVolsCapConfigured;
    }

    public long getVirCapInPreparationPhase() {
        return virCapInPreparationPhase;
    }

    /**
     * These accessors use the is prefix, unlike some of the inherited flag accessors.
     */
    public boolean isExtentSizesValid() {
        return extentSizesValid;
    }

    public boolean isFlag16MBExtents() {
        return flag16MBExtents;
    }

    public boolean isFlag1GBExtents() {
        return flag1GBExtents;
    }
}
