package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NISCSIHostChangedEvents.
 */
public interface NISCSIHostChangedEventListener extends NIEventListener {
}
