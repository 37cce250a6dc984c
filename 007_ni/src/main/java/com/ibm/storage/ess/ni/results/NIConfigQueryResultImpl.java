/*
 * Wraps the list of resources a configuration query returned, together with the success flag and
 * code.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a configuration query with the resources found.
 */
public class NIConfigQueryResultImpl extends NIResultImpl implements NIConfigQueryResult {
    private static final long serialVersionUID = 1L;

    private final List resourceList;

    public NIConfigQueryResultImpl(List resourceList, boolean successful, long code) {
        super(successful, code);
        // A null list is replaced by an empty ArrayList, so getResourceList never returns null and
        // toString prints "[]" rather than "null".
        this.resourceList = resourceList == null ? new ArrayList() : resourceList;
    }

    public List getResourceList() {
        return resourceList;
    }

    public String toString() {
        // Appends the list right after the superclass text, with no separator added here.
        return super.toString() + "resources = " + resourceList;
    }
}
