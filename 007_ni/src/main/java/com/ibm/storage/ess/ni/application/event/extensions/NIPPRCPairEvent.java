package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEvent;

/**
 * The PPRC pair event.
 */
public interface NIPPRCPairEvent extends NIEvent {
}
