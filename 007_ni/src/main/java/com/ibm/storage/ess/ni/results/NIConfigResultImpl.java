/*
 * Ties a success flag and code to the resource the request acted on. The resource ID is fixed at
 * construction, while the message variables can be attached afterwards.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIConfigResult;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;

/**
 * Outcome of a configuration request on one resource.
 */
public class NIConfigResultImpl extends NIResultImpl implements NIConfigResult {
    private static final long serialVersionUID = 1L;

    private final NIResourceID resourceID;
    /**
     * This is the only mutable field. It stays null until setMsgVariables is called, and the
     * getter returns whatever array was set.
     */
    private String[] msgVariables;

    public NIConfigResultImpl(NIResourceID resourceID, boolean successful, long code) {
        super(successful, code);
        this.resourceID = resourceID;
    }

    public NIResourceID getResourceID() {
        return resourceID;
    }

    public String[] getMsgVariables() {
        return msgVariables;
    }

    public void setMsgVariables(String[] msgVariables) {
        this.msgVariables = msgVariables;
    }

    public String toString() {
        // The text ends with ", " so that fields a subclass appends after it read as a continuing
        // list.
        return super.toString() + "resourceID = " + resourceID + ", ";
    }
}
