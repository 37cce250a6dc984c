package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NICopyServicesEvents.
 */
public interface NICopyServicesEventListener extends NIEventListener {
}
