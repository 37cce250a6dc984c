package com.ibm.storage.ess.ni.application.results;

import java.util.Vector;

/**
 * Outcome of a copy relationship query: the relationships found (NIRelationship).
 */
public interface NICopyServicesQueryResult extends NIResult {
    Vector<?> getRelationshipList();
}
