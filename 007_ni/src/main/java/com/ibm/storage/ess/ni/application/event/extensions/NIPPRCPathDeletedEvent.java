package com.ibm.storage.ess.ni.application.event.extensions;

/**
 * The PPRC path deleted event.
 */
public interface NIPPRCPathDeletedEvent extends NIPPRCPathEvent {
}
