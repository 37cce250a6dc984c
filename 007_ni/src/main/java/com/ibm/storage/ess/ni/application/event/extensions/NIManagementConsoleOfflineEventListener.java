package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIManagementConsoleOfflineEvents.
 */
public interface NIManagementConsoleOfflineEventListener extends NIEventListener {
}
