package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIAsyncPPRCSubordinateTermFailEvents.
 */
public interface NIAsyncPPRCSubordinateTermFailEventListener extends NIEventListener {
}
