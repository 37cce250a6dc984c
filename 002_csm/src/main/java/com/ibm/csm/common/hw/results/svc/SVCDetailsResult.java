/*
 * Carries the details of an SVC cluster in a command result. The constructor taking the details
 * sets a fixed message key without inserts; the key-and-inserts constructor leaves the details
 * null.
 */
package com.ibm.csm.common.hw.results.svc;

import com.ibm.csm.common.hw.base.svc.SVCInformation;
import com.ibm.csm.common.hw.results.CommandResult;

/**
 * The details of an SVC cluster.
 */
public class SVCDetailsResult extends CommandResult {

    private static final long serialVersionUID = 1L;

    private SVCInformation svcDetails;

    public SVCDetailsResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    public SVCDetailsResult(SVCInformation svcDetails) {
        super("IWNH1000I", new String[0]);
        this.svcDetails = svcDetails;
    }

    /**
     * Returns null for a result built from a message key and inserts.
     */
    public SVCInformation getSvcDetails() {
        return svcDetails;
    }
}
