package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIEssAgentStatusChangedEvents.
 */
public interface NIEssAgentStatusChangedEventListener extends NIEventListener {
}
