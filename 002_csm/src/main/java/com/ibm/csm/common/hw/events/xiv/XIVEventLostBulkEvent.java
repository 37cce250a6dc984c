package com.ibm.csm.common.hw.events.xiv;

import com.ibm.csm.common.hw.events.BaseBulkEvent;

/**
 * An XIV box lost events; posted for the sessions that use the box.
 */
public class XIVEventLostBulkEvent extends BaseBulkEvent {

    private static final long serialVersionUID = 1L;

    private final String boxSerial;

    private final XIVEventLostEvent[] lostEvents;

    public XIVEventLostBulkEvent(String boxSerial, XIVEventLostEvent... lostEvents) {
        this.boxSerial = boxSerial;
        this.lostEvents = lostEvents;
    }
}
