package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NICLEvents.
 */
public interface NICLEventListener extends NIEventListener {
}
