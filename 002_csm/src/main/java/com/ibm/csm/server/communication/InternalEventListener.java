package com.ibm.csm.server.communication;

import com.ibm.csm.common.communication.CSMEvent;

import java.io.IOException;

/**
 * Receives the events that the EventService delivers for the types it registered for.
 */
public interface InternalEventListener {

    void event(CSMEvent event) throws IOException;
}
