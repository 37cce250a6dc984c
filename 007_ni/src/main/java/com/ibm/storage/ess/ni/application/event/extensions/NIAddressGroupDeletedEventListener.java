package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIAddressGroupDeletedEvents.
 */
public interface NIAddressGroupDeletedEventListener extends NIEventListener {
}
