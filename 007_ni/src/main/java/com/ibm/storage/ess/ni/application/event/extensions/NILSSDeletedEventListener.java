package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NILSSDeletedEvents.
 */
public interface NILSSDeletedEventListener extends NIEventListener {
}
