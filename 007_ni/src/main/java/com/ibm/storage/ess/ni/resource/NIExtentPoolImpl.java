/*
 * Holds one extent pool's values as read from the storage image; the constructor takes most of
 * them at once and keeps them in final fields. Only extentLimitEnabled, extentLimit, eseMaxLimit,
 * eseMinLimit, poolOpRatioThreshold and numSpaceEfficientVolumes can change afterwards, each
 * through a setter that also passes its own name to addChangedMethod. The last three are not
 * constructor arguments, so a new pool reads 0 for them until their setters run.
 */
package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NIExtentPool;
import com.ibm.storage.ess.ni.identifiers.NIEncryptionGroupID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.option.config.NIExtentType;

/**
 * An extent pool as the storage image reports it. The first of its two flags enables the limit on the extents
 * (the used capacity allowed), the second the limit on the space-efficient storage (the used storage allowed); the
 * extent size is the segment size flags.
 */
public class NIExtentPoolImpl extends NIResourceImpl implements NIExtentPool {
    private static final long serialVersionUID = 1L;

    /**
     * The fields below follow the constructor's parameters in the same order, except the last
     * three.
     */
    private final NIExtentPoolID id;
    private final int code;
    private final NIExtentType extentType;
    private final String name;
    private final int allocatedCapacity;
    private final int capacityLimit;
    private final int allocationLimit;
    private final int segmentSizeFlags;
    private final int rankGroup;
    private final int poolAttribute;
    /**
     * Mutable, unlike eseLimitEnabled just below, which keeps the value given at construction.
     */
    private boolean extentLimitEnabled;
    private final boolean eseLimitEnabled;
    /**
     * The constructor's value stands until setExtentLimit replaces it.
     */
    private float extentLimit;
    private final float usedCapacityPercent;
    private float eseMaxLimit;
    private final float usedStoragePercent;
    private final int firstExtentCount;
    private final int secondExtentCount;
    private final NIEncryptionGroupID encryptionGroupID;
    private final float dataExtentUsage;
    private final float spaceEfficientAllocated;
    private final float licensedAllocatedPercent;
    private final int freeLogicalExtents;
    private final int extentsInDynamicPool;
    private final int poolInfo;
    /**
     * Not set by the constructor, so a new pool reads 0.0 here until setEseMinLimit runs.
     */
    private float eseMinLimit;
    /**
     * This field and numSpaceEfficientVolumes below also start at 0 for a new pool.
     */
    private int poolOpRatioThreshold;
    private int numSpaceEfficientVolumes;

    /**
     * Every argument is stored as given: nothing is checked, and the ID and encryption group ID
     * references are kept, not copied.
     */
    public NIExtentPoolImpl(NIExtentPoolID id, int code, NIExtentType extentType, String name, int allocatedCapacity, int capacityLimit, int allocationLimit, int segmentSizeFlags, int rankGroup, int poolAttribute, boolean extentLimitEnabled, boolean eseLimitEnabled, float extentLimit, float usedCapacityPercent, float eseMaxLimit, float usedStoragePercent, int firstExtentCount, int secondExtentCount, NIEncryptionGroupID encryptionGroupID, float dataExtentUsage, float spaceEfficientAllocated, float licensedAllocatedPercent, int freeLogicalExtents, int extentsInDynamicPool, int poolInfo) {
        this.id = id;
        this.code = code;
        this.extentType = extentType;
        this.name = name;
        this.allocatedCapacity = allocatedCapacity;
        this.capacityLimit = capacityLimit;
        this.allocationLimit = allocationLimit;
        this.segmentSizeFlags = segmentSizeFlags;
        this.rankGroup = rankGroup;
        this.poolAttribute = poolAttribute;
        this.extentLimitEnabled = extentLimitEnabled;
        this.eseLimitEnabled = eseLimitEnabled;
        this.extentLimit = extentLimit;
        this.usedCapacityPercent = usedCapacityPercent;
        this.eseMaxLimit = eseMaxLimit;
        this.usedStoragePercent = usedStoragePercent;
        this.firstExtentCount = firstExtentCount;
        this.secondExtentCount = secondExtentCount;
        this.encryptionGroupID = encryptionGroupID;
        this.dataExtentUsage = dataExtentUsage;
        this.spaceEfficientAllocated = spaceEfficientAllocated;
        this.licensedAllocatedPercent = licensedAllocatedPercent;
        this.freeLogicalExtents = freeLogicalExtents;
        this.extentsInDynamicPool = extentsInDynamicPool;
        this.poolInfo = poolInfo;
    }

    public NIExtentPoolID getID() {
        return id;
    }

    public NIExtentType getExtentType() {
        return extentType;
    }

    public int getSegmentSizeFlags() {
        return segmentSizeFlags;
    }

    public boolean isExtentLimitEnabled() {
        return extentLimitEnabled;
    }

    public void setExtentLimitEnabled(boolean extentLimitEnabled) {
        this.extentLimitEnabled = extentLimitEnabled;
        // As in the other setters, the string passed is the setter's own name, so renaming the
        // method means changing this string too.
        addChangedMethod("setExtentLimitEnabled");
    }

    public float getExtentLimit() {
        return extentLimit;
    }

    public void setExtentLimit(float extentLimit) {
        this.extentLimit = extentLimit;
        addChangedMethod("setExtentLimit");
    }

    public float getEseMaxLimit() {
        return eseMaxLimit;
    }

    public void setEseMaxLimit(float eseMaxLimit) {
        // The max and min limits are set independently; neither setter compares one against the
        // other.
        this.eseMaxLimit = eseMaxLimit;
        addChangedMethod("setEseMaxLimit");
    }

    public NIEncryptionGroupID getEncryptionGroupID() {
        return encryptionGroupID;
    }

    public float getEseMinLimit() {
        return eseMinLimit;
    }

    public void setEseMinLimit(float eseMinLimit) {
        this.eseMinLimit = eseMinLimit;
        addChangedMethod("setEseMinLimit");
    }

    public int getPoolOpRatioThreshold() {
        return poolOpRatioThreshold;
    }

    public void setPoolOpRatioThreshold(int poolOpRatioThreshold) {
        this.poolOpRatioThreshold = poolOpRatioThreshold;
        addChangedMethod("setPoolOpRatioThreshold");
    }

    /**
     * The count is stored and recorded, but this class has no getter for it.
     */
    public void setNumSpaceEfficientVolumes(int numSpaceEfficientVolumes) {
        this.numSpaceEfficientVolumes = numSpaceEfficientVolumes;
        addChangedMethod("setNumSpaceEfficientVolumes");
    }
}
