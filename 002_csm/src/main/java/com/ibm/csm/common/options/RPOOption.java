/*
 * Holds the desired RPO in seconds, for the session or for one role pair; construction sets
 * updateDriverOnChange to true, and RPOWarningLevelThresholdOption.levelOf reads this value when
 * checking thresholds.
 */
package com.ibm.csm.common.options;

import java.util.Map;

/**
 * The recovery point objective, in seconds, a Global Mirror role pair aims at.
 */
public class RPOOption extends Options {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "RPO";

    private int desiredRPO;

    public RPOOption(int desiredRPO) {
        this(desiredRPO, null);
    }

    /**
     * Given sequence "H1-H2", getKey returns "RPOH1-H2"; with null, as from the one-argument
     * constructor, it returns just "RPO".
     */
    public RPOOption(int desiredRPO, String sequenceName) {
        super(NAME, sequenceName);
        this.desiredRPO = desiredRPO;
        setUpdateDriverOnChange(true);
    }

    public int getDesiredRPO() {
        return desiredRPO;
    }

    @Override
    protected void putValues(Map<String, Object> values) {
        values.put("desiredRPO", desiredRPO);
    }
}
