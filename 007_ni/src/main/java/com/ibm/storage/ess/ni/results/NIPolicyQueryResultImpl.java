/*
 * Holds a raw List of policies with the base success flag and code; the list is stored and
 * returned as passed, so it is null whenever null was passed in.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.security.NIPolicyQueryResult;
import java.util.List;

/**
 * The authentication policies found; null when the query failed.
 */
public class NIPolicyQueryResultImpl extends NIResultImpl implements NIPolicyQueryResult {
    private static final long serialVersionUID = 1L;

    private final List policys;

    public NIPolicyQueryResultImpl(boolean successful, long code, List policys) {
        super(successful, code);
        this.policys = policys;
    }

    public List getPolicys() {
        return policys;
    }
}
