/*
 * A bulk consistency group event whose members are all XIV events.
 */
package com.ibm.csm.common.hw.events.xiv;

import com.ibm.csm.common.hw.events.ConsistencyGroupBulkEvent;

/**
 * XIV consistency group changes posted together.
 */
public class XIVConsistencyGroupBulkEvent extends ConsistencyGroupBulkEvent {

    private static final long serialVersionUID = 1L;

    /**
     * The array keeps its XIVConsistencyGroupEvent[] runtime type, so storing a plain
     * ConsistencyGroupEvent into it throws ArrayStoreException.
     */
    public XIVConsistencyGroupBulkEvent(XIVConsistencyGroupEvent[] groupEvents) {
        super(groupEvents);
    }
}
