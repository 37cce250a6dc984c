package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIPeerSetEvents.
 */
public interface NIPeerSetEventListener extends NIEventListener {
}
