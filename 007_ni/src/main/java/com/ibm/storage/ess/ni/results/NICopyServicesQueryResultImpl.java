/*
 * Wraps the copy relationships a copy services query returned, together with the success flag and
 * code.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NICopyServicesQueryResult;

import java.util.Vector;

/**
 * Outcome of a copy relationship query with the relationships found (NIRelationship).
 */
public class NICopyServicesQueryResultImpl extends NIResultImpl implements NICopyServicesQueryResult {
    private static final long serialVersionUID = 1L;

    private final Vector<?> relationshipList;

    public NICopyServicesQueryResultImpl(Vector<?> relationshipList, boolean successful, long code) {
        super(successful, code);
        // Unlike NIConfigQueryResultImpl, a null list is kept as is, so getRelationshipList can
        // return null and toString then prints "relationships = null".
        this.relationshipList = relationshipList;
    }

    public Vector<?> getRelationshipList() {
        return relationshipList;
    }

    public String toString() {
        return super.toString() + "relationships = " + relationshipList;
    }
}
