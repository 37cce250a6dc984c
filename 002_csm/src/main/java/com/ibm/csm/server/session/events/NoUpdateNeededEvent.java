package com.ibm.csm.server.session.events;

/**
 * Reported by a driver when a change needs no update of the session.
 */
public class NoUpdateNeededEvent extends StateChangeEvent {

    public NoUpdateNeededEvent() {
        super(null);
    }
}
