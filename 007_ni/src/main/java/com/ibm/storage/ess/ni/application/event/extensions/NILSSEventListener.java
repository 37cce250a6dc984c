package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NILSSEvents.
 */
public interface NILSSEventListener extends NIEventListener {
}
