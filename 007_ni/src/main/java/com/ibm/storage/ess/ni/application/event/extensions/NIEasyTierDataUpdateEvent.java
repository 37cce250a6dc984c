package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;

/**
 * Easy Tier data of some resources (extent pools, volumes) was updated.
 */
public interface NIEasyTierDataUpdateEvent extends NIEvent {
    /** The kind of Easy Tier data updated. */
    String getUpdatedDataType();

    NIResourceID[] getResourceIDs();
}
