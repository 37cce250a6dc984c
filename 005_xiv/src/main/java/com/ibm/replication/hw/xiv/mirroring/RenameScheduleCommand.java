/*
 * Builds the schedule_rename device command from a current and a new schedule name. Both names are
 * checked once in the constructor, so getParameters can emit them with no further checks, always
 * as the schedule argument followed by new_name.
 */
package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;

import java.util.ArrayList;
import java.util.Collection;

/**
 * schedule_rename.
 */
public class RenameScheduleCommand extends XIVCommand {

    private static final String NAME = "schedule_rename";

    private final String currentName;
    private final String newName;

    public RenameScheduleCommand(String currentName, String newName) {
        super(NAME);
        // Null and empty are both refused, so no instance can carry a blank name into its
        // arguments.
        if (currentName == null || currentName.isEmpty() || newName == null || newName.isEmpty()) {
            throw new IllegalArgumentException("schedule names must not be null or empty");
        }
        this.currentName = currentName;
        this.newName = newName;
    }

    @Override
    public Collection<Option> getParameters() {
        Collection<Option> parameters = new ArrayList<Option>();
        parameters.add(new NameValueArgument("schedule", currentName));
        parameters.add(new NameValueArgument("new_name", newName));
        return parameters;
    }
}
