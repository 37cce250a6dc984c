package com.ibm.csm.common.policy;

import com.ibm.csm.common.policy.flags.CmdFlags;

import java.io.Serializable;

/**
 * How a sequence copies while one role is in production: its copy type (MM, GC, GM, FC, HSIB,
 * Backup...), the flags its pairs are created with and whether an active pair is taken over.
 */
public class SequenceOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String sequenceType;
    private final CmdFlags defaultCreateFlags;
    private final boolean establishIfActive;

    public SequenceOptions(String sequenceType, CmdFlags defaultCreateFlags, boolean establishIfActive) {
        this.sequenceType = sequenceType;
        this.defaultCreateFlags = defaultCreateFlags;
        this.establishIfActive = establishIfActive;
    }

    public String getSequenceType() {
        return sequenceType;
    }

    /** @return a copy of the flags new pairs are created with, or null */
    public CmdFlags getDefaultCreateFlags() {
        return defaultCreateFlags == null ? null : defaultCreateFlags.clone();
    }

    public boolean getEstablishIfActive() {
        return establishIfActive;
    }
}
