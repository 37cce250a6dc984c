/*
 * PPRC pair event that gives, for each changed pair, the relationship together with its earlier
 * attribute, as a typed list.
 */
package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.data.cs.NIPPRCPairChangedEventData;

import java.util.List;

/**
 * The PPRC pair changed event.
 */
public interface NIPPRCPairChangedEvent extends NIPPRCPairEvent {
    List<NIPPRCPairChangedEventData> getPPRCPairChangedEventData();
}
