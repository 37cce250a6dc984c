package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIESSDeletedEvents.
 */
public interface NIESSDeletedEventListener extends NIEventListener {
}
