/*
 * Builds rpo_thresholds_set from an RpoThreshold, sending only the limits that are set. Each of
 * the two values is checked on its own, so either can be changed while the other is left out.
 */
package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;

import java.util.ArrayList;
import java.util.Collection;

/**
 * rpo_thresholds_set; values below 0 are not sent.
 */
public class SetRpoThresholdCommand extends XIVCommand {

    private final RpoThreshold rpoThreshold;

    public SetRpoThresholdCommand(RpoThreshold rpoThreshold) {
        super("rpo_thresholds_set");
        if (rpoThreshold == null) {
            throw new IllegalArgumentException("rpo threshold must not be null");
        }
        this.rpoThreshold = rpoThreshold;
    }

    @Override
    public Collection<Option> getParameters() {
        Collection<Option> parameters = new ArrayList<Option>();
        // Negative values, including the -1 that RpoThreshold uses for unset, are skipped; with
        // (-1, 60) only increase_absolute=60 is sent, and with (-1, -1) the list is empty.
        if (rpoThreshold.getIncreasePercentage() >= 0) {
            parameters.add(new NameValueArgument("increase_percentage", rpoThreshold.getIncreasePercentage()));
        }
        if (rpoThreshold.getIncreaseAbsolute() >= 0) {
            parameters.add(new NameValueArgument("increase_absolute", rpoThreshold.getIncreaseAbsolute()));
        }
        return parameters;
    }
}
