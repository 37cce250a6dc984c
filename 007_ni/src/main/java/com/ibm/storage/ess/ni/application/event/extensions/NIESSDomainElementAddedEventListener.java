package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIESSDomainElementAddedEvents.
 */
public interface NIESSDomainElementAddedEventListener extends NIEventListener {
}
