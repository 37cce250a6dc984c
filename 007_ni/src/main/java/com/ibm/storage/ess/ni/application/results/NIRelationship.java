package com.ibm.storage.ess.ni.application.results;

import com.ibm.storage.ess.ni.identifiers.NIResourceIDPair;

import java.io.Serializable;

/**
 * A copy relationship: its source and target volumes and its attributes.
 */
public interface NIRelationship extends Serializable {
    NIResourceIDPair getResourcePair();

    NIAttribute getAttributes();
}
