/*
 * Holds fifteen capacity figures for one extent pool in final fields that the constructor sets
 * once and nothing changes afterwards. Only four of them have getters; the others reach callers
 * only through toString, which prints every field. The pool ID is kept as the reference passed in.
 */
package com.ibm.storage.ess.ni.application.results;

import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;

import java.io.Serializable;

/**
 * How the real capacity of an extent pool is used, in the units the storage reports.
 */
public class NIRealExtentDescriptor implements Serializable {
    /**
     * A fixed id means Java serialization does not derive one from the class shape, so instances
     * written and read by different builds match as long as the fields do.
     */
    private static final long serialVersionUID = 1L;

    private final NIExtentPoolID extentPool;
    private final long totalRealCapOfExtentPool;
    private final long availableRealCapacity;
    private final long allocatedRealCapacity;
    private final long standardVolumesCapacity;
    private final long realCapConsumedForESE;
    private final long sgcBackupVolumeRealCapacity;
    private final long allocatedRealCapForRepository;
    private final long capAllocatedRealExtsOnVRs;
    private final long sizeOfRepository;
    private final long realCapInPreparation;
    private final long allocatedRealCapForSrcDer;
    private final long allocatedRealCapForTgtDer;
    private final long spaceAllocatedInRepository;
    private final long restrictedRealCapacity;
    private final long reservedRealCapacity;

    /**
     * Takes its values in the same order as the fields and stores each as given. There is no null,
     * sign or range check, and no check that the figures add up: total 100, available 40 and
     * allocated 70 are kept as they are. Because fifteen long parameters come in a row, swapped
     * arguments still compile, so callers must match positions exactly.
     */
    public NIRealExtentDescriptor(NIExtentPoolID extentPool, long totalRealCapOfExtentPool, long availableRealCapacity,
            long allocatedRealCapacity, long standardVolumesCapacity, long realCapConsumedForESE,
            long sgcBackupVolumeRealCapacity, long allocatedRealCapForRepository, long capAllocatedRealExtsOnVRs,
            long sizeOfRepository, long realCapInPreparation, long allocatedRealCapForSrcDer,
            long allocatedRealCapForTgtDer, long spaceAllocatedInRepository, long restrictedRealCapacity,
            long reservedRealCapacity) {
        this.extentPool = extentPool;
        this.totalRealCapOfExtentPool = totalRealCapOfExtentPool;
        this.availableRealCapacity = availableRealCapacity;
        this.allocatedRealCapacity = allocatedRealCapacity;
        this.standardVolumesCapacity = standardVolumesCapacity;
        this.realCapConsumedForESE = realCapConsumedForESE;
        this.sgcBackupVolumeRealCapacity = sgcBackupVolumeRealCapacity;
        this.allocatedRealCapForRepository = allocatedRealCapForRepository;
        this.capAllocatedRealExtsOnVRs = capAllocatedRealExtsOnVRs;
        this.sizeOfRepository = sizeOfRepository;
        this.realCapInPreparation = realCapInPreparation;
        this.allocatedRealCapForSrcDer = allocatedRealCapForSrcDer;
        this.allocatedRealCapForTgtDer = allocatedRealCapForTgtDer;
        this.spaceAllocatedInRepository = spaceAllocatedInRepository;
        this.restrictedRealCapacity = restrictedRealCapacity;
        this.reservedRealCapacity = reservedRealCapacity;
    }

    /**
     * Plain accessors with no conversion; each value comes back in whatever units the constructor
     * received.
     */
    public long getTotalRealCapOfExtentPool() {
        return totalRealCapOfExtentPool;
    }

    public long getCapAllocatedRealExtsOnVRs() {
        return capAllocatedRealExtsOnVRs;
    }

    public long getRestrictedRealCapacity() {
        return restrictedRealCapacity;
    }

    public long getReservedRealCapacity() {
        return reservedRealCapacity;
    }

    /**
     * Labels are shorter than the field names: capAllocatedRealExtsOnVRs prints as onVirtualRanks
     * and spaceAllocatedInRepository as usedInRepository. A null pool prints as null.
     */
    public String toString() {
        return "NIRealExtentDescriptor[pool=" + extentPool + ", total=" + totalRealCapOfExtentPool + ", available="
                + availableRealCapacity + ", allocated=" + allocatedRealCapacity + ", standardVolumes="
                + standardVolumesCapacity + ", ESE=" + realCapConsumedForESE + ", SGCBackup="
                + sgcBackupVolumeRealCapacity + ", repositoryAllocated=" + allocatedRealCapForRepository
                + ", onVirtualRanks=" + capAllocatedRealExtsOnVRs + ", repositorySize=" + sizeOfRepository
                + ", inPreparation=" + realCapInPreparation + ", sourceDer=" + allocatedRealCapForSrcDer
                + ", targetDer=" + allocatedRealCapForTgtDer + ", usedInRepository=" + spaceAllocatedInRepository
                + ", restricted=" + restrictedRealCapacity + ", reserved=" + reservedRealCapacity + "]";
    }
}
