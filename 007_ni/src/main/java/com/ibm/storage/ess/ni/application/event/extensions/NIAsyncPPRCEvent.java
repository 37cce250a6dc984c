package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEvent;

/**
 * The asynchronous PPRC event.
 */
public interface NIAsyncPPRCEvent extends NIEvent {
}
