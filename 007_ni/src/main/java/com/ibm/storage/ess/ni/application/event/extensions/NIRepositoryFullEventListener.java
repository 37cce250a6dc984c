package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIRepositoryFullEvents.
 */
public interface NIRepositoryFullEventListener extends NIEventListener {
}
