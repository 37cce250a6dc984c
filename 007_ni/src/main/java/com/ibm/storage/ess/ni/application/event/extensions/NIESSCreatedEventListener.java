package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIESSCreatedEvents.
 */
public interface NIESSCreatedEventListener extends NIEventListener {
}
