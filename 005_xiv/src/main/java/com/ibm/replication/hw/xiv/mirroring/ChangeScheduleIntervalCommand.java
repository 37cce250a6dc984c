/*
 * Builds the schedule_change command that sets a named schedule's interval. Both the schedule and
 * interval arguments are always sent; unlike schedule creation, the interval cannot be left out.
 */
package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;

import java.util.ArrayList;
import java.util.Collection;

/**
 * schedule_change: sets the interval of a schedule.
 */
public class ChangeScheduleIntervalCommand extends XIVCommand {

    private static final String NAME = "schedule_change";

    private final String scheduleName;
    private final Interval interval;

    public ChangeScheduleIntervalCommand(String scheduleName, Interval interval) {
        super(NAME);
        // Empty names are refused so the schedule argument is never blank.
        if (scheduleName == null || scheduleName.isEmpty()) {
            throw new IllegalArgumentException("schedule name must not be null or empty");
        }
        // Interval.EMPTY is compared by identity, so only that constant instance is refused along
        // with null.
        if (interval == null || interval == Interval.EMPTY) {
            throw new IllegalArgumentException("interval must be given");
        }
        this.scheduleName = scheduleName;
        this.interval = interval;
    }

    @Override
    public Collection<Option> getParameters() {
        Collection<Option> parameters = new ArrayList<Option>();
        parameters.add(new NameValueArgument("schedule", scheduleName));
        parameters.add(new NameValueArgument("interval", interval.getInterval()));
        return parameters;
    }
}
