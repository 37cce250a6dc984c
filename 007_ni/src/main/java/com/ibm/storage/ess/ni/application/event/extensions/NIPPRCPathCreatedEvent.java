package com.ibm.storage.ess.ni.application.event.extensions;

/**
 * The PPRC path created event.
 */
public interface NIPPRCPathCreatedEvent extends NIPPRCPathEvent {
}
