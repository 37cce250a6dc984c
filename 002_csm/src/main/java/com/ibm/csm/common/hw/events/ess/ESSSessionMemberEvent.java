package com.ibm.csm.common.hw.events.ess;

import com.ibm.csm.common.hw.base.ess.ESSSessionMember;
import com.ibm.csm.common.hw.events.BaseEvent;

/**
 * Volumes joined or left a Global Mirror session on an ESS family box.
 */
public class ESSSessionMemberEvent extends BaseEvent {

    private static final long serialVersionUID = 1L;

    private final ESSSessionMember member;

    public ESSSessionMemberEvent(int eventType, ESSSessionMember member) {
        super(eventType);
        this.member = member;
    }

    @Override
    public String toString() {
        return "ESSSessionMemberEvent[type " + getEventType() + ", " + member + "]";
    }
}
