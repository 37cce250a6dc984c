package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIEnclosureEvents.
 */
public interface NIEnclosureEventListener extends NIEventListener {
}
