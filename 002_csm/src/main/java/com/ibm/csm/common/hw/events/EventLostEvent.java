package com.ibm.csm.common.hw.events;

/**
 * The hardware layer lost events of a storage system, for the given reason, so its state has to
 * be queried again.
 */
public class EventLostEvent extends BaseEvent {

    private static final long serialVersionUID = 1L;

    public EventLostEvent(int reason) {
        super(reason);
    }
}
