package com.ibm.csm.common.hw.events.xiv;

import com.ibm.csm.common.hw.events.BaseEvent;

/**
 * Events of an XIV box were lost, so the state of its mirrors has to be queried again.
 */
public class XIVEventLostEvent extends BaseEvent {

    private static final long serialVersionUID = 1L;

    private final String boxSerial;

    public XIVEventLostEvent(String boxSerial) {
        super(0);
        this.boxSerial = boxSerial;
    }

    public String getBoxSerial() {
        return boxSerial;
    }

}
