/*
 * Holds the backup frequency of a session option and writes it into the option's value map under
 * the key "frequency".
 */
package com.ibm.csm.common.options;

import java.util.Map;

/**
 * How often, in minutes, a Safeguarded Copy session takes a backup.
 */
public class BackupFrequencyOption extends Options {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "Backup Frequency";

    private int frequency;

    public BackupFrequencyOption() {
        super(NAME);
    }

    public int getFrequency() {
        return frequency;
    }

    /**
     * Takes an Integer and unboxes it into an int field, so a null argument throws
     * NullPointerException; until this is called, the frequency is 0.
     */
    public void setFrequency(Integer frequency) {
        this.frequency = frequency;
    }

    @Override
    protected void putValues(Map<String, Object> values) {
        values.put("frequency", frequency);
    }
}
