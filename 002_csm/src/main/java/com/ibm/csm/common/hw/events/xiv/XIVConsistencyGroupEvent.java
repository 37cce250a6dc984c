/*
 * Tags an XIV consistency group change with its kind from EventType, because the inherited event
 * type is always 0. Listeners switch on getConsistencyGroupEventType and read the group through
 * getXIVConsistencyGroup.
 */
package com.ibm.csm.common.hw.events.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;

/**
 * A change of a consistency group mirror on an XIV box, by kind of change.
 */
public class XIVConsistencyGroupEvent extends ConsistencyGroupEvent {

    private static final long serialVersionUID = 1L;

    /** The kinds of change of an XIV consistency group mirror. */
    public enum EventType {
        ACTIVATED, DEACTIVATED, CREATED, MIRROR_DELETED, MEMBER_ADDED, MEMBER_DELETED, RENAMED, SYNC_STARTED,
        SYNC_ENDED, RPO_OK, RPO_LAGGING, ROLES_TO_SLAVE, ROLES_TO_MASTER, MULTISITE_SWITCH_ROLES_TO_MASTER,
        REVERSE_ROLES_TO_MASTER, REVERSE_ROLES_TO_SLAVE, FAILOVER, CONVERT_TO_MIRROR, CONVERT_TO_HA_START,
        CONVERT_TO_HA_END, HA_ENABLED, HA_DISABLED, QW_COMM_UP, QW_COMM_DOWN
    }

    private final EventType consistencyGroupEventType;

    /**
     * This constructor takes only an XIVConsistencyGroup, which is what lets the cast in
     * getXIVConsistencyGroup succeed.
     */
    public XIVConsistencyGroupEvent(EventType consistencyGroupEventType, XIVConsistencyGroup consistencyGroup) {
        super(consistencyGroup);
        this.consistencyGroupEventType = consistencyGroupEventType;
    }

    public EventType getConsistencyGroupEventType() {
        return consistencyGroupEventType;
    }

    public XIVConsistencyGroup getXIVConsistencyGroup() {
        return (XIVConsistencyGroup) getConsistencyGroup();
    }

    @Override
    public String toString() {
        // Prints the kind by its enum name, since the numeric event type here is always 0.
        return "XIVConsistencyGroupEvent[" + consistencyGroupEventType + ", " + getConsistencyGroup() + "]";
    }
}
