package com.ibm.csm.common.results.query;

import com.ibm.csm.common.events.DualControlEvent;
import com.ibm.csm.common.results.CmdResult;

/**
 * Dual control requests waiting for approval, or the result of adding one.
 */
public class DualControlEventInfo extends CmdResult {

    private static final long serialVersionUID = 1L;

    private DualControlEvent[] events = new DualControlEvent[0];

    private String session;

    public DualControlEventInfo() {
        super();
    }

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

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }
}
