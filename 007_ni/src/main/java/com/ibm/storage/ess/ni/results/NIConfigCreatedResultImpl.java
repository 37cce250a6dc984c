/*
 * Adds nothing to NIConfigResultImpl. The ID of the newly created resource becomes the result's
 * resource ID, so getResourceID names what was created.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIConfigCreatedResult;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;

/**
 * Outcome of a request that creates a resource.
 */
public class NIConfigCreatedResultImpl extends NIConfigResultImpl implements NIConfigCreatedResult {
    private static final long serialVersionUID = 1L;

    public NIConfigCreatedResultImpl(NIResourceID createdID, boolean successful, long code) {
        super(createdID, successful, code);
    }
}
