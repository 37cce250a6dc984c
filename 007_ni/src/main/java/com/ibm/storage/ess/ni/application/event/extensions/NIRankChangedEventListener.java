package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIRankChangedEvents.
 */
public interface NIRankChangedEventListener extends NIEventListener {
}
