/*
 * Carries the consistency group whose state changed. The base event type is always 0, so the group
 * itself has to say what changed.
 */
package com.ibm.csm.common.hw.events;

import com.ibm.csm.common.hw.base.ConsistencyGroup;

/**
 * The state of a consistency group changed.
 */
public class ConsistencyGroupEvent extends BaseEvent {

    private static final long serialVersionUID = 1L;

    private final ConsistencyGroup consistencyGroup;

    public ConsistencyGroupEvent(ConsistencyGroup consistencyGroup) {
        super(0);
        this.consistencyGroup = consistencyGroup;
    }

    public ConsistencyGroup getConsistencyGroup() {
        return consistencyGroup;
    }
}
