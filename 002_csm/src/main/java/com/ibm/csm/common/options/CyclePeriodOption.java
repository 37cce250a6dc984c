package com.ibm.csm.common.options;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * The cycle period, in seconds, of a Global Mirror role pair with change volumes. It can change only
 * while the session is in one of the valid change states.
 */
public class CyclePeriodOption extends Options {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "Cycle Period";

    private int cyclePeriod;

    public CyclePeriodOption(int cyclePeriod) {
        super(NAME);
        this.cyclePeriod = cyclePeriod;
        setUpdateDriverOnChange(true);
    }

    public int getCyclePeriod() {
        return cyclePeriod;
    }

    /** @return the session states the cycle period may change in */
    public Collection<String> getValidChangeStates() {
        return Arrays.asList("Defined", "Suspended", "Target Available");
    }

    @Override
    protected void putValues(Map<String, Object> values) {
        values.put("cyclePeriod", cyclePeriod);
    }
}
