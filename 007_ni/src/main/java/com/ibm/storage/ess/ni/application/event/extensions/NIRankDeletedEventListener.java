package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIRankDeletedEvents.
 */
public interface NIRankDeletedEventListener extends NIEventListener {
}
