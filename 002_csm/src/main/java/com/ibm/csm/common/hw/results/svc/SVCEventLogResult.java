/*
 * Carries event log entries of an SVC cluster in a command result. It is built either from the
 * entries, with a fixed message key and no inserts, or from a message key and inserts alone.
 */
package com.ibm.csm.common.hw.results.svc;

import com.ibm.csm.common.hw.base.svc.SVCEventLogEntry;
import com.ibm.csm.common.hw.results.CommandResult;

/**
 * Entries of the event log of an SVC cluster.
 */
public class SVCEventLogResult extends CommandResult {

    private static final long serialVersionUID = 1L;

    /**
     * Empty by default, so a message-only result yields no entries rather than null; the entries
     * constructor stores its array as given, null included.
     */
    private SVCEventLogEntry[] eventLog = new SVCEventLogEntry[0];

    public SVCEventLogResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    public SVCEventLogResult(SVCEventLogEntry[] eventLog) {
        super("IWNH1000I", new String[0]);
        this.eventLog = eventLog;
    }

    public SVCEventLogEntry[] getEventLog() {
        return eventLog;
    }
}
