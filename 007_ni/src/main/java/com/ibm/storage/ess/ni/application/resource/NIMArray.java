package com.ibm.storage.ess.ni.application.resource;

import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.option.config.NIExtentType;
import com.ibm.storage.ess.ni.option.config.NIRaidType;

/**
 * A managed array: its extent pool and type, RAID type, array site configuration and states.
 */
public interface NIMArray extends NIResource {
    NIExtentPoolID getExtentPoolID();

    int getSegmentSizeFlags();

    long getNumExtents();

    NIExtentType getExtentType();

    NIRaidType getRaidType();

    NIArraySiteConfiguration getArraySiteConfiguration();

    int getConfigState();

    int getDataState();

    int getPendingAction();
}
