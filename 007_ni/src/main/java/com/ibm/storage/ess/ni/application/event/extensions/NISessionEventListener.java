package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NISessionEvents.
 */
public interface NISessionEventListener extends NIEventListener {
}
