/*
 * Defines the volume resource that NI services hand out: its identity, placement (address group,
 * extent pool, resource group, performance group), type, capacity and several int-coded states.
 * Each value has a getter, and most also have a setter, so a caller can build or change a volume
 * through this interface alone. As an NIResource, a volume also carries its ID and the list of
 * setters called on it. setID and getID both use the general NIResourceID type rather than
 * NIVolumeID.
 */
package com.ibm.storage.ess.ni.application.resource;

import com.ibm.storage.ess.ni.identifiers.NIAddressGroupID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NIPerformanceGroupID;
import com.ibm.storage.ess.ni.identifiers.NIResourceGroupID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeGroupID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.option.config.NIDataType;
import com.ibm.storage.ess.ni.option.config.NIDeviceType;
import com.ibm.storage.ess.ni.option.config.NIVolumeType;

/**
 * The volume as the NI services hand it out; NIVolumeImpl implements it.
 */
public interface NIVolume extends NIResource {
    String getUserName();

    NIVolumeID getOriginalBaseVolumeID();

    String getSerialNumber();

    NIAddressGroupID getAddressGroup();

    NIDeviceType getDeviceType();

    NIVolumeGroupID getAliasMapVolumeGroup();

    NIExtentPoolID getExtentPool();

    /**
     * This getter has no matching setter here, unlike getExtentPool, so a caller can change the
     * pool but not this value.
     */
    NIExtentPoolID getPreExtentPool();

    boolean isAlias();

    NIVolumeType getVolumeType();

    NIDataType getDataType();

    /**
     * getCapacity and getRequestedCapacity have separate setters and can hold different values;
     * isCapacityValid reports on the capacity without taking any input.
     */
    long getCapacity();

    int getMTM();

    int getAccessState();

    int getDataState();

    int getConfigState();

    int getExtentAllocationMethod();

    void setUserName(String userName);

    void setOriginalBaseVolumeID(NIVolumeID originalBaseVolumeID);

    void setExtentPool(NIExtentPoolID extentPool);

    void setVolumeType(NIVolumeType volumeType);

    void setDataType(NIDataType dataType);

    void setID(NIResourceID id);

    void setAddressGroup(NIAddressGroupID addressGroup);

    void setAliasMapVolumeGroup(NIVolumeGroupID aliasMapVolumeGroup);

    void setAlias(boolean alias);

    void setCapacity(long capacity);

    void setMTM(int mtm);

    void setAccessState(int accessState);

    void setDataState(int dataState);

    void setConfigState(int configState);

    int getWriteCacheMode();

    void setWriteCacheMode(int mode);

    int getErrorCode();

    /**
     * The getter for this value returns an int.
     */
    void setErrorCode(long code);

    void setExtentAllocationMethod(int method);

    int getStorageAllocationMethod();

    void setStorageAllocationMethod(int method);

    boolean isCapacityValid();

    long getRequestedCapacity();

    void setRequestedCapacity(long capacity);

    NIPerformanceGroupID getPerformanceGroup();

    void setPerformanceGroup(NIPerformanceGroupID perfGrp);

    boolean isAttriEquals(NIVolume obj);

    NIResourceGroupID getResourceGroup();

    void setResourceGroup(NIResourceGroupID resourceGroupID);


    /**
     * The backup type can be read in two forms, an int and an NIVolumeBackupType value (REGULAR or
     * BACKUP). Only the enum form has a setter.
     */
    int getIntegerBackupType();

    NIVolumeBackupType getBackupType();

    void setBackupType(NIVolumeBackupType backupType);
}
