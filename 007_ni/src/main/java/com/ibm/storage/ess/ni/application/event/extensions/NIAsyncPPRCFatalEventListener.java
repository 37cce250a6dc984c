package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIAsyncPPRCFatalEvents.
 */
public interface NIAsyncPPRCFatalEventListener extends NIEventListener {
}
