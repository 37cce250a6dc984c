package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIStorageServerStatusEvents.
 */
public interface NIStorageServerStatusEventListener extends NIEventListener {
}
