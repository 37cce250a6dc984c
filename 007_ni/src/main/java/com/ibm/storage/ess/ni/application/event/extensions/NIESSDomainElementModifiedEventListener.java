package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIESSDomainElementModifiedEvents.
 */
public interface NIESSDomainElementModifiedEventListener extends NIEventListener {
}
