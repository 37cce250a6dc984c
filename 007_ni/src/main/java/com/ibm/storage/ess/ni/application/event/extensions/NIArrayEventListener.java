package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIArrayEvents.
 */
public interface NIArrayEventListener extends NIEventListener {
}
