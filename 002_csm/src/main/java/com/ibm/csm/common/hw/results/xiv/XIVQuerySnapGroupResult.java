/*
 * Carries the XIV snapshot groups that a query returns, added to the message key and inserts held
 * by CommandResult. The no-argument constructor uses message key IWNH1000I with no inserts.
 */
package com.ibm.csm.common.hw.results.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.hw.results.CommandResult;
import java.util.ArrayList;

/**
 * The snapshot groups of an XIV consistency group.
 */
public class XIVQuerySnapGroupResult extends CommandResult {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty, so a result whose list was never set returns an empty list, not null.
     * setSnapGroups replaces the list by reference, and a null passed in is stored as is.
     */
    private ArrayList<XIVSnapGroup> snapGroups = new ArrayList<XIVSnapGroup>();

    public XIVQuerySnapGroupResult() {
        super("IWNH1000I", new String[0]);
    }

    public XIVQuerySnapGroupResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    public ArrayList<XIVSnapGroup> getSnapGroups() {
        return snapGroups;
    }

    public void setSnapGroups(ArrayList<XIVSnapGroup> snapGroups) {
        this.snapGroups = snapGroups;
    }
}
