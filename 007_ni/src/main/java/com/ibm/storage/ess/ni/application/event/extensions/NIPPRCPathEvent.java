/*
 * Shared base of the PPRC path created, changed and deleted events, each exposing the affected
 * logical path.
 */
package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.application.results.NILogicalPPRCPath;

/**
 * The PPRC path event.
 */
public interface NIPPRCPathEvent extends NIEvent {
    NILogicalPPRCPath getPPRCPathEventData();
}
