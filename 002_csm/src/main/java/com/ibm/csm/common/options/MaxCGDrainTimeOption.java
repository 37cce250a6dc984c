package com.ibm.csm.common.options;

import java.util.Map;

/**
 * The longest time, in seconds, a Global Mirror consistency group may take to drain.
 */
public class MaxCGDrainTimeOption extends Options {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "MAX_CG_DRAIN_TIME";

    private int croosin_timer;

    /** The option for the session's own role pair. */
    public MaxCGDrainTimeOption(int croosin_timer) {
        this(null, croosin_timer);
    }

    public MaxCGDrainTimeOption(String sequenceName, int croosin_timer) {
        super(NAME, sequenceName);
        this.croosin_timer = croosin_timer;
        setUpdateDriverOnChange(true);
    }

    public int getCroosin_timer() {
        return croosin_timer;
    }

    @Override
    protected void putValues(Map<String, Object> values) {
        values.put("croosin_timer", croosin_timer);
    }
}
