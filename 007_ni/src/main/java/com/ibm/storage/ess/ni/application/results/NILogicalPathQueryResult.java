package com.ibm.storage.ess.ni.application.results;

import java.util.Collection;

/**
 * Outcome of a PPRC path query: the logical paths found (NILogicalPPRCPath).
 */
public interface NILogicalPathQueryResult extends NIResult {
    Collection getLogicalPPRCPaths();
}
