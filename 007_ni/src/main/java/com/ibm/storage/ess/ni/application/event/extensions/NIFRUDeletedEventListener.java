package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIFRUDeletedEvents.
 */
public interface NIFRUDeletedEventListener extends NIEventListener {
}
