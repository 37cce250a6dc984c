/*
 * Carries dual control events in an array that every constructor and setEvents keep non-null, so
 * getEvents can be iterated without a check. The constructors differ only in whether a message key
 * and inserts go to RMCmdResult and whether events are given.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.events.DualControlEvent;
import com.ibm.csm.common.results.RMCmdResult;

/**
 * Dual control requests waiting for approval, or the result of adding one.
 */
public class DualControlEventInfo extends RMCmdResult {

    private static final long serialVersionUID = 1L;

    private DualControlEvent[] events = new DualControlEvent[0];

    public DualControlEventInfo() {
        super();
    }

    /**
     * Inserts are varargs, so a key with no inserts passes an empty array.
     */
    public DualControlEventInfo(String msgKey, String... inserts) {
        super(msgKey, inserts);
    }

    public DualControlEventInfo(String msgKey, String[] inserts, DualControlEvent[] events) {
        super(msgKey, inserts);
        setEvents(events);
    }

    public DualControlEventInfo(DualControlEvent[] events) {
        super();
        setEvents(events);
    }

    public DualControlEvent[] getEvents() {
        return events;
    }

    public void setEvents(DualControlEvent[] events) {
        this.events = events == null ? new DualControlEvent[0] : events;
    }
}
