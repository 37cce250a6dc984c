package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIESSDomainElementRemovedEvents.
 */
public interface NIESSDomainElementRemovedEventListener extends NIEventListener {
}
