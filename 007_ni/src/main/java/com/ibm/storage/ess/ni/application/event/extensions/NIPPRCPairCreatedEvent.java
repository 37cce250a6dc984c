/*
 * PPRC pair event that returns the created relationships as a typed list of NIRelationship.
 */
package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.results.NIRelationship;

import java.util.List;

/**
 * The PPRC pair created event.
 */
public interface NIPPRCPairCreatedEvent extends NIPPRCPairEvent {
    List<NIRelationship> getRelationships();
}
