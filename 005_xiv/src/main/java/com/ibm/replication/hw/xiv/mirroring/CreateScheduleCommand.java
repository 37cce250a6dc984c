/*
 * Builds the schedule_create command. The schedule name is mandatory and always sent; the interval
 * argument is added only for an interval that is neither null nor the Interval.EMPTY constant.
 */
package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;

import java.util.ArrayList;
import java.util.Collection;

/**
 * schedule_create; an empty interval sends no interval argument, so the device's default applies.
 */
public class CreateScheduleCommand extends XIVCommand {

    private static final String NAME = "schedule_create";

    private final String scheduleName;
    private final Interval interval;

    public CreateScheduleCommand(String scheduleName, Interval interval) {
        super(NAME);
        if (scheduleName == null || scheduleName.isEmpty()) {
            throw new IllegalArgumentException("schedule name must not be null or empty");
        }
        this.scheduleName = scheduleName;
        // A null interval is accepted here and treated like Interval.EMPTY when the parameters are
        // built.
        this.interval = interval;
    }

    @Override
    public Collection<Option> getParameters() {
        Collection<Option> parameters = new ArrayList<Option>();
        parameters.add(new NameValueArgument("schedule", scheduleName));
        // For example, a command for schedule s1 with a null interval sends only the pair
        // (schedule, s1).
        if (interval != null && interval != Interval.EMPTY) {
            parameters.add(new NameValueArgument("interval", interval.getInterval()));
        }
        return parameters;
    }
}
