package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIRankEvents.
 */
public interface NIRankEventListener extends NIEventListener {
}
