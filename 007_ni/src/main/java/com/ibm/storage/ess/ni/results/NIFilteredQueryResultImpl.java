/*
 * Reuses NIConfigQueryResultImpl unchanged, so a null list still becomes an empty one.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIFilteredQueryResult;

import java.util.List;

/**
 * The volumes a filtered query found.
 */
public class NIFilteredQueryResultImpl extends NIConfigQueryResultImpl implements NIFilteredQueryResult {
    private static final long serialVersionUID = 1L;

    public NIFilteredQueryResultImpl(List resourceList, boolean successful, long code) {
        super(resourceList, successful, code);
    }
}
