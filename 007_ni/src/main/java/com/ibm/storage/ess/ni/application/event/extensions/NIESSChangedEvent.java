/*
 * ESS event carrying the storage unit resource both before and after the change.
 */
package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.resource.NIESS;

/**
 * The ESS changed event.
 */
public interface NIESSChangedEvent extends NIESSEvent {
    NIESS getOldResource();

    NIESS getNewResource();
}
