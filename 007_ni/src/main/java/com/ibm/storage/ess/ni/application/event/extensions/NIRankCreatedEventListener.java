package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIRankCreatedEvents.
 */
public interface NIRankCreatedEventListener extends NIEventListener {
}
