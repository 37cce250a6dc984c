/*
 * Builds the schedule_delete command for one named schedule. It sends the schedule argument
 * followed by the standard confirmation option on every call.
 */
package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;
import com.ibm.replication.hw.xiv.commands.StandardOptions;

import java.util.ArrayList;
import java.util.Collection;

/**
 * schedule_delete.
 */
public class DeleteScheduleCommand extends XIVCommand {

    private static final String NAME = "schedule_delete";

    private final String scheduleName;

    public DeleteScheduleCommand(String scheduleName) {
        super(NAME);
        // Null and empty names are refused at construction, so the schedule argument is never
        // blank.
        if (scheduleName == null || scheduleName.isEmpty()) {
            throw new IllegalArgumentException("schedule name must not be null or empty");
        }
        this.scheduleName = scheduleName;
    }

    @Override
    public Collection<Option> getParameters() {
        Collection<Option> parameters = new ArrayList<Option>();
        parameters.add(new NameValueArgument("schedule", scheduleName));
        // Added unconditionally after the schedule argument.
        parameters.add(StandardOptions.confirmationOption());
        return parameters;
    }
}
