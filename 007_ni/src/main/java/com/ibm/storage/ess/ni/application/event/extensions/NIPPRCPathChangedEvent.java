package com.ibm.storage.ess.ni.application.event.extensions;

/**
 * The PPRC path changed event.
 */
public interface NIPPRCPathChangedEvent extends NIPPRCPathEvent {
}
