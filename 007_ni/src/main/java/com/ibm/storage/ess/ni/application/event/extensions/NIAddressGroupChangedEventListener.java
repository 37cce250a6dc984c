package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIAddressGroupChangedEvents.
 */
public interface NIAddressGroupChangedEventListener extends NIEventListener {
}
