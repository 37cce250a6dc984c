package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIStorageUnitOfflineEvents.
 */
public interface NIStorageUnitOfflineEventListener extends NIEventListener {
}
