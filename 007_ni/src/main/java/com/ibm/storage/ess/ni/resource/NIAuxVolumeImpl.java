/*
 * Holds an auxiliary volume whose ID and pool are fixed at construction. Capacity is the only
 * value that can change, and its setter registers "setCapacity" through addChangedMethod of
 * NIResourceImpl.
 */
package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NIAuxVolume;
import com.ibm.storage.ess.ni.identifiers.NIAuxVolumeID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;

/**
 * An auxiliary volume (a repository of space efficient volumes) in an extent pool, and its
 * capacity in extents.
 */
public class NIAuxVolumeImpl extends NIResourceImpl implements NIAuxVolume {
    private static final long serialVersionUID = 1L;

    private final NIAuxVolumeID id;
    private final NIExtentPoolID extentPool;
    /**
     * Capacity is counted in extents, not bytes.
     */
    private long capacity;

    public NIAuxVolumeImpl(NIAuxVolumeID id, NIExtentPoolID extentPool, long capacity) {
        this.id = id;
        this.extentPool = extentPool;
        this.capacity = capacity;
    }

    public NIAuxVolumeID getID() {
        return id;
    }

    public NIExtentPoolID getExtentPool() {
        return extentPool;
    }

    public long getCapacity() {
        return capacity;
    }

    public void setCapacity(long capacity) {
        this.capacity = capacity;
        addChangedMethod("setCapacity");
    }
}
