package com.ibm.storage.ess.ni.application.results;

import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;

/**
 * The extent descriptors result as the NI services hand it out; NIExtentDescriptorsResultImpl implements it.
 */
public interface NIExtentDescriptorsResult extends NIResult {
    NIExtentPoolID getExtentPoolID();

    NIRealExtentDescriptor getRealExtentDescriptor();

    NIVirtualExtentDescriptor getVirtualExtentDescriptor();

    float getPoolOpRatio();

    boolean isPoolOpRatioValid();

    long getVolumeCap();
}
