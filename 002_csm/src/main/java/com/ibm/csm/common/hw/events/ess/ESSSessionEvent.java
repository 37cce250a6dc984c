package com.ibm.csm.common.hw.events.ess;

import com.ibm.csm.common.hw.base.ess.ESSSession;
import com.ibm.csm.common.hw.events.BaseEvent;

/**
 * The state of a Global Mirror session on an ESS family box changed.
 */
public class ESSSessionEvent extends BaseEvent {

    private static final long serialVersionUID = 1L;

    private final ESSSession session;

    public ESSSessionEvent(int eventType, ESSSession session) {
        super(eventType);
        this.session = session;
    }

    @Override
    public String toString() {
        return "ESSSessionEvent[type " + getEventType() + ", " + session + "]";
    }
}
