package com.ibm.storage.ess.ni.application.resource;

import com.ibm.storage.ess.ni.identifiers.NIArrayID;
import com.ibm.storage.ess.ni.identifiers.NIEncryptionGroupID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.option.config.NIExtentType;

/**
 * A rank: the arrays it is made of, the extent pool it is assigned to and the extents it offers.
 */
public interface NIRank extends NIResource {
    NIArrayID[] getArrayIDs();

    int getConfigurationState();

    NIEncryptionGroupID getEncryptionGroupID();

    NIExtentPoolID getExtentPoolID();

    NIExtentType getExtentType();

    long getNumExtents();

    int getRankSaturation();

    int getSegmentSizeFlags();
}
