package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIPPRCPathEvents.
 */
public interface NIPPRCPathEventListener extends NIEventListener {
}
