package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEvent;

/**
 * The rank changed event.
 */
public interface NIRankChangedEvent extends NIEvent {
}
