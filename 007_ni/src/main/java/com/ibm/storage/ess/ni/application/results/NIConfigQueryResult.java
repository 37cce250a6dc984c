package com.ibm.storage.ess.ni.application.results;

import java.util.List;

/**
 * Outcome of a configuration query: the resources found.
 */
public interface NIConfigQueryResult extends NIResult {
    /** The resources found; empty, never null, when the query failed. */
    List getResourceList();
}
