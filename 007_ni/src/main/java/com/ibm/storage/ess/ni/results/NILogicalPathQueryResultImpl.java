/*
 * Pairs the base result's success flag and code with a raw Collection of paths, which is stored as
 * given and returned by reference.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NILogicalPathQueryResult;

import java.util.Collection;

/**
 * Outcome of a PPRC path query with the logical paths found (NILogicalPPRCPath).
 */
public class NILogicalPathQueryResultImpl extends NIResultImpl implements NILogicalPathQueryResult {
    private static final long serialVersionUID = 1L;

    private final Collection logicalPPRCPaths;

    public NILogicalPathQueryResultImpl(Collection logicalPPRCPaths, boolean successful, long code) {
        super(successful, code);
        this.logicalPPRCPaths = logicalPPRCPaths;
    }

    public Collection getLogicalPPRCPaths() {
        return logicalPPRCPaths;
    }

    /**
     * Appends the collection's string form straight after the base text, with no separator added
     * here; a null collection prints as "paths = null".
     */
    public String toString() {
        return super.toString() + "paths = " + logicalPPRCPaths;
    }
}
