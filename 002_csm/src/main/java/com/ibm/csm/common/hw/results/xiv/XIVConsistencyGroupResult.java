/*
 * Carries one XIV consistency group in a command result. It is built either from the group, with a
 * fixed message key and no inserts, or from a message key and inserts with no group.
 */
package com.ibm.csm.common.hw.results.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.results.CommandResult;

/**
 * A consistency group of an XIV box a command or query returned.
 */
public class XIVConsistencyGroupResult extends CommandResult {

    private static final long serialVersionUID = 1L;

    private XIVConsistencyGroup consistencyGroup;

    public XIVConsistencyGroupResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    public XIVConsistencyGroupResult(XIVConsistencyGroup consistencyGroup) {
        super("IWNH1000I", new String[0]);
        this.consistencyGroup = consistencyGroup;
    }

    /**
     * Returns null for a result built from a message key and inserts, since only the group
     * constructor sets the field.
     */
    public XIVConsistencyGroup getConsistencyGroup() {
        return consistencyGroup;
    }
}
