/*
 * Keeps both the old and the new state of a renamed XIV consistency group, with the kind fixed to
 * RENAMED.
 */
package com.ibm.csm.common.hw.events.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;

/**
 * An XIV consistency group was renamed: the group before and after.
 */
public class XIVConsistencyGroupRenameEvent extends XIVConsistencyGroupEvent {

    private static final long serialVersionUID = 1L;

    private final XIVConsistencyGroup oldConsistencyGroupInfo;

    public XIVConsistencyGroupRenameEvent(XIVConsistencyGroup oldConsistencyGroupInfo,
            XIVConsistencyGroup newConsistencyGroupInfo) {
        // The new group goes to the base class, so getConsistencyGroup and getXIVConsistencyGroup
        // return it, not the old one.
        super(EventType.RENAMED, newConsistencyGroupInfo);
        this.oldConsistencyGroupInfo = oldConsistencyGroupInfo;
    }

    public XIVConsistencyGroup getOldConsistencyGroupInfo() {
        return oldConsistencyGroupInfo;
    }

    public XIVConsistencyGroup getNewConsistencyGroupInfo() {
        return getXIVConsistencyGroup();
    }
}
