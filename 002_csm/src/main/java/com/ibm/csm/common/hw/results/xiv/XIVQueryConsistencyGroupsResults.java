package com.ibm.csm.common.hw.results.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.results.CommandResult;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The consistency groups of an XIV box, found by their id on the box.
 */
public class XIVQueryConsistencyGroupsResults extends CommandResult {

    private static final long serialVersionUID = 1L;

    private Collection<XIVConsistencyGroup> consistencyGroups = new ArrayList<XIVConsistencyGroup>();

    public XIVQueryConsistencyGroupsResults() {
        super("IWNH1000I", new String[0]);
    }

    public XIVQueryConsistencyGroupsResults(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    public void setConsistencyGroups(Collection<XIVConsistencyGroup> consistencyGroups) {
        this.consistencyGroups = consistencyGroups;
    }

    /** The group with the given id on the box, or null if the box has none. */
    public XIVConsistencyGroup getConsistencyGroupByHwCGID(String cgID) {
        for (XIVConsistencyGroup group : consistencyGroups) {
            if (group.getCgID() != null && group.getCgID().equals(cgID)) {
                return group;
            }
        }
        return null;
    }
}
