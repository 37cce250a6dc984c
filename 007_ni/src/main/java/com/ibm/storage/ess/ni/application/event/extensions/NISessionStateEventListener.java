package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NISessionStateEvents.
 */
public interface NISessionStateEventListener extends NIEventListener {
}
