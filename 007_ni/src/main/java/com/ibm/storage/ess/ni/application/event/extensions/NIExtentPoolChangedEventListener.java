package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIExtentPoolChangedEvents.
 */
public interface NIExtentPoolChangedEventListener extends NIEventListener {
}
