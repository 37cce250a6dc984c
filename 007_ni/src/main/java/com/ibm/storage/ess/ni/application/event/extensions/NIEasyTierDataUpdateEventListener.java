package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIEasyTierDataUpdateEvents.
 */
public interface NIEasyTierDataUpdateEventListener extends NIEventListener {
}
