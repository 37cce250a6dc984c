package com.ibm.csm.common.hw.base.xiv;

import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupEvent;

/**
 * A volume was added to or removed from an XIV consistency group.
 */
public class XIVConsistencyGroupMemberChangedEvent extends XIVConsistencyGroupEvent {

    private static final long serialVersionUID = 1L;

    private final XIVVolume volume;

    public XIVConsistencyGroupMemberChangedEvent(EventType eventType, XIVConsistencyGroup consistencyGroup,
            XIVVolume volume) {
        super(eventType, consistencyGroup);
        this.volume = volume;
    }

    public XIVVolume getVolume() {
        return volume;
    }
}
