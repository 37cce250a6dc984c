/*
 * Read-only view of the extent summary of one volume: its extent counts, split into real and
 * virtual, its capacities and state codes, and the extents and capacity moving from other pools.
 * Each member is a plain getter and nothing here is computed.
 */
package com.ibm.storage.ess.ni.application.results;

import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.option.config.NIExtentType;
import com.ibm.storage.ess.ni.option.config.NIVolumeType;

/**
 * The extent summary result as the NI services hand it out; NIExtentSummaryResultImpl implements it.
 */
public interface NIExtentSummaryResult extends NIResult {
    NIVolumeID getVolume();

    NIExtentType getExtentType();

    int getVolumeDataState();

    int getVolumeConfigurationState();

    long getNumExtents();

    long getNumRealExtents();

    long getNumVirtualExtents();

    int getStorageAllocMethod();

    NIVolumeType getVolumeType();

    int getNumExtentsMigrating();

    NIExtentPoolID[] getExtentPoolsMigratingFrom();

    long getCapacity();

    long getRealCapacity();

    long getCapacityMigrating();

    int getBackupType();
}
