package com.ibm.storage.ess.ni.application.resource;

import com.ibm.storage.ess.ni.identifiers.NIEncryptionGroupID;
import com.ibm.storage.ess.ni.option.config.NIExtentType;

/**
 * An extent pool: its extent type and size, its encryption group and the limits on its extents.
 */
public interface NIExtentPool extends NIResource {
    NIEncryptionGroupID getEncryptionGroupID();

    NIExtentType getExtentType();

    int getSegmentSizeFlags();

    int getPoolOpRatioThreshold();

    void setPoolOpRatioThreshold(int poolOpRatioThreshold);

    boolean isExtentLimitEnabled();

    void setExtentLimitEnabled(boolean extentLimitEnabled);

    float getExtentLimit();

    void setExtentLimit(float extentLimit);

    float getEseMaxLimit();

    void setEseMaxLimit(float eseMaxLimit);

    float getEseMinLimit();
}
