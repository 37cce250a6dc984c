package com.ibm.storage.ess.ni.application.results.performance;

import java.io.Serializable;

/**
 * Alarm and warning thresholds of one optical element of an SFP (temperature, bias current,
 * supply voltage, receive or transmit power) as a port reports them, with the element's flags.
 */
public class SFPParameterOpticalElementDataDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int highAlarm;
    private final int lowAlarm;
    private final int highWarning;
    private final int lowWarning;
    private final int flags;

    public SFPParameterOpticalElementDataDescriptor(int highAlarm, int lowAlarm, int highWarning, int lowWarning,
            int flags) {
        this.highAlarm = highAlarm;
        this.lowAlarm = lowAlarm;
        this.highWarning = highWarning;
        this.lowWarning = lowWarning;
        this.flags = flags;
    }

    public String toString() {
        return "[High Alarm : " + highAlarm + ", Low Alarm : " + lowAlarm + ", High Warning : " + highWarning
                + ", Low Warning : " + lowWarning + ", Flags : " + flags + "]";
    }
}
