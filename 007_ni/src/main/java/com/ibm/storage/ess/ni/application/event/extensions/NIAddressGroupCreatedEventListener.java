package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIAddressGroupCreatedEvents.
 */
public interface NIAddressGroupCreatedEventListener extends NIEventListener {
}
