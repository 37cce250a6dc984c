/*
 * Ties a pair of resource IDs to its attribute object; both are set once in the constructor and
 * returned unchanged by the getters. toString joins the two with a single space using each part's
 * own toString. A null part prints as the word null, as in "null attrs".
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIAttribute;
import com.ibm.storage.ess.ni.application.results.NIRelationship;
import com.ibm.storage.ess.ni.identifiers.NIResourceIDPair;

/**
 * A copy relationship: its source and target volumes and its attributes.
 */
public class NIRelationshipImpl implements NIRelationship {
    private static final long serialVersionUID = 1L;

    private final NIResourceIDPair resourcePair;
    private final NIAttribute attributes;

    public NIRelationshipImpl(NIResourceIDPair resourcePair, NIAttribute attributes) {
        this.resourcePair = resourcePair;
        this.attributes = attributes;
    }

    public NIResourceIDPair getResourcePair() {
        return resourcePair;
    }

    public NIAttribute getAttributes() {
        return attributes;
    }

    public String toString() {
        return resourcePair + " " + attributes;
    }
}
