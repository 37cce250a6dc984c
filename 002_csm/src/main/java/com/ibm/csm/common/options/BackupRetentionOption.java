/*
 * Holds a session-wide retention period in days, which stays 0 until it is set; putValues adds it
 * under "retentionPeriod" after the name and sequence that Options writes first.
 */
package com.ibm.csm.common.options;

import java.util.Map;

/**
 * How long, in days, a Safeguarded Copy backup is kept.
 */
public class BackupRetentionOption extends Options {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "Backup Retention";

    private int retentionPeriod;

    public BackupRetentionOption() {
        super(NAME);
    }

    public int getRetentionPeriod() {
        return retentionPeriod;
    }

    /**
     * The argument must not be null, because unboxing it into the int field throws
     * NullPointerException.
     */
    public void setRetentionPeriod(Integer retentionPeriod) {
        this.retentionPeriod = retentionPeriod;
    }

    @Override
    protected void putValues(Map<String, Object> values) {
        values.put("retentionPeriod", retentionPeriod);
    }
}
