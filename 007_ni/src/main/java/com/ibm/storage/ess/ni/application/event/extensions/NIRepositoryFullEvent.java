/*
 * Event carrying a volume ID, an extent pool ID and four integer codes: watermark, exhausted,
 * volume type and out-of-space type.
 */
package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;

/**
 * The repository full event.
 */
public interface NIRepositoryFullEvent extends NIEvent {
    int getWatermark();

    NIVolumeID getVolumeID();

    int getExhausted();

    int getVolumeType();

    int getOutOfSpaceType();

    NIExtentPoolID getExtentPoolID();
}
