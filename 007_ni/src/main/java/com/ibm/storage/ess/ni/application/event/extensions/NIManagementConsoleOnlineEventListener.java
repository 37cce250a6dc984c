package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIManagementConsoleOnlineEvents.
 */
public interface NIManagementConsoleOnlineEventListener extends NIEventListener {
}
