package com.ibm.csm.common.options;

import java.util.Map;

/**
 * The interval, in milliseconds, at which Global Mirror coordinates the consistency groups.
 */
public class XDCCoordinationIntervalOption extends Options {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "XDC_COORDINATION_INTERVAL";

    private int chillin_timer;

    /** The option for the session's own role pair. */
    public XDCCoordinationIntervalOption(int chillin_timer) {
        this(null, chillin_timer);
    }

    public XDCCoordinationIntervalOption(String sequenceName, int chillin_timer) {
        super(NAME, sequenceName);
        this.chillin_timer = chillin_timer;
        setUpdateDriverOnChange(true);
    }

    public int getChillin_timer() {
        return chillin_timer;
    }

    @Override
    protected void putValues(Map<String, Object> values) {
        values.put("chillin_timer", chillin_timer);
    }
}
