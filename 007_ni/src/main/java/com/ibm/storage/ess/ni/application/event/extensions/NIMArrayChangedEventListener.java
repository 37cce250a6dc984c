package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIMArrayChangedEvents.
 */
public interface NIMArrayChangedEventListener extends NIEventListener {
}
