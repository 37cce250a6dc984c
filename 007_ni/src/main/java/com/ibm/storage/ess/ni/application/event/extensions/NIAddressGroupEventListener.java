package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIAddressGroupEvents.
 */
public interface NIAddressGroupEventListener extends NIEventListener {
}
