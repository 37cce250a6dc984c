package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIExtentPoolCreatedEvents.
 */
public interface NIExtentPoolCreatedEventListener extends NIEventListener {
}
