package com.ibm.csm.common.hw.events;

import com.ibm.csm.common.communication.CSMEvent;

/**
 * Several hardware events of one kind, posted to the event service together.
 */
public abstract class BaseBulkEvent extends CSMEvent {

    private static final long serialVersionUID = 1L;
}
