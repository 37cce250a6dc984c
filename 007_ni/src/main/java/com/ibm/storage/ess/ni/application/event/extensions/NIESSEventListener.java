package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIESSEvents.
 */
public interface NIESSEventListener extends NIEventListener {
}
