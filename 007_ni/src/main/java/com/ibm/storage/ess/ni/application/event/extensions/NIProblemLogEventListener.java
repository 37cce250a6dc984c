package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIProblemLogEvents.
 */
public interface NIProblemLogEventListener extends NIEventListener {
}
