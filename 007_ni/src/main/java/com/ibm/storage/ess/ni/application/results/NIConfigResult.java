package com.ibm.storage.ess.ni.application.results;

import com.ibm.storage.ess.ni.identifiers.NIResourceID;

/**
 * Outcome of a configuration request on one resource.
 */
public interface NIConfigResult extends NIResult {
    NIResourceID getResourceID();

    /** Texts that the message of the result's code is filled with; null when there are none. */
    String[] getMsgVariables();
}
