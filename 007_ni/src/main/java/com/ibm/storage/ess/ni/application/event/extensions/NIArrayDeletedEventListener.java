package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIArrayDeletedEvents.
 */
public interface NIArrayDeletedEventListener extends NIEventListener {
}
