package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIMArrayEvents.
 */
public interface NIMArrayEventListener extends NIEventListener {
}
