package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIEnclosureDeletedEvents.
 */
public interface NIEnclosureDeletedEventListener extends NIEventListener {
}
