/*
 * Change event carrying two snapshots of the storage facility, so listeners can compare the old
 * resource with the new one.
 */
package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.application.resource.NIStorageFacility;

/**
 * The storage facility changed event.
 */
public interface NIStorageFacilityChangedEvent extends NIEvent {
    NIStorageFacility getOldResource();

    NIStorageFacility getNewResource();
}
