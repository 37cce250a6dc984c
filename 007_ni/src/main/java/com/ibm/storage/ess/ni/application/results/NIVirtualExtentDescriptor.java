/*
 * Holds the virtual capacity figures of one extent pool and its extent size code in final fields
 * that the constructor sets once. The class has no getters, so toString, which prints every field,
 * is the only way the values leave it.
 */
package com.ibm.storage.ess.ni.application.results;

import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;

import java.io.Serializable;

/**
 * How the virtual capacity of an extent pool is used, with the size of its extents (0 unknown,
 * 1 for 1 GB, 2 for 16 MB extents).
 */
public class NIVirtualExtentDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    private final NIExtentPoolID extentPool;
    private final long virtualCapacity;
    private final long eseVolumesCapacity;
    private final long tseVolumesCapacity;
    private final long capacityInPreparation;
    private final long allocatedVirtualCapacity;
    private final long reservedVirtualCapacity;
    private final long availableVirtualCapacity;
    /**
     * Stored as passed in; nothing limits it to the three codes listed above.
     */
    private final int extentSize;

    /**
     * Stores each argument as given, with no checks. The seven capacity arguments are all long and
     * positional, so swapping two of them still compiles.
     */
    public NIVirtualExtentDescriptor(NIExtentPoolID extentPool, long virtualCapacity, long eseVolumesCapacity,
            long tseVolumesCapacity, long capacityInPreparation, long allocatedVirtualCapacity,
            long reservedVirtualCapacity, long availableVirtualCapacity, int extentSize) {
        this.extentPool = extentPool;
        this.virtualCapacity = virtualCapacity;
        this.eseVolumesCapacity = eseVolumesCapacity;
        this.tseVolumesCapacity = tseVolumesCapacity;
        this.capacityInPreparation = capacityInPreparation;
        this.allocatedVirtualCapacity = allocatedVirtualCapacity;
        this.reservedVirtualCapacity = reservedVirtualCapacity;
        this.availableVirtualCapacity = availableVirtualCapacity;
        this.extentSize = extentSize;
    }

    /**
     * ESE and TSE are the labels for eseVolumesCapacity and tseVolumesCapacity; a null pool prints
     * as null.
     */
    public String toString() {
        return "NIVirtualExtentDescriptor[pool=" + extentPool + ", virtual=" + virtualCapacity + ", ESE="
                + eseVolumesCapacity + ", TSE=" + tseVolumesCapacity + ", inPreparation=" + capacityInPreparation
                + ", allocated=" + allocatedVirtualCapacity + ", reserved=" + reservedVirtualCapacity
                + ", available=" + availableVirtualCapacity + ", extentSize=" + extentSize + "]";
    }
}
