package com.ibm.csm.common.hw.results.svc;

import com.ibm.csm.common.hw.results.CommandResult;

/**
 * The clock of an SVC cluster: its time as the cluster shows it and its time zone.
 */
public class SVCClockResult extends CommandResult {

    private static final long serialVersionUID = 1L;

    private String systemClock;

    private String timeZone;

    private Integer timeZoneID;

    public SVCClockResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    public SVCClockResult(String systemClock, String timeZone, Integer timeZoneID) {
        super("IWNH1000I", new String[0]);
        this.systemClock = systemClock;
        this.timeZone = timeZone;
        this.timeZoneID = timeZoneID;
    }

    public String getSystemClock() {
        return systemClock;
    }

    public String getTimeZone() {
        return timeZone;
    }
}
