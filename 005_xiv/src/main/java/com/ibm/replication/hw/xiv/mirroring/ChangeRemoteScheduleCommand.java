/*
 * Builds the mirror_change_remote_schedule command from a mirror scope and a schedule name.
 * getParameters emits the scope argument followed by remote_schedule. Both values are validated at
 * construction, so the list is always complete.
 */
package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;

import java.util.ArrayList;
import java.util.Collection;

/**
 * mirror_change_remote_schedule: sets the schedule the slave uses once it becomes master.
 */
public class ChangeRemoteScheduleCommand extends XIVCommand {

    private static final String NAME = "mirror_change_remote_schedule";

    private final MirrorScope mirrorScope;
    private final String remoteScheduleName;

    public ChangeRemoteScheduleCommand(MirrorScope mirrorScope, String remoteScheduleName) {
        super(NAME);
        if (mirrorScope == null) {
            throw new IllegalArgumentException("mirror scope object must not be null");
        }
        // An empty name is refused as well as null, because the argument is always sent.
        if (remoteScheduleName == null || remoteScheduleName.isEmpty()) {
            throw new IllegalArgumentException("remote schedule name must not be null or empty");
        }
        this.mirrorScope = mirrorScope;
        this.remoteScheduleName = remoteScheduleName;
    }

    @Override
    public Collection<Option> getParameters() {
        Collection<Option> parameters = new ArrayList<Option>();
        parameters.add(new NameValueArgument(mirrorScope.getTag(), mirrorScope.getName()));
        // For example, a ConsistencyGroupScope named cg1 with schedule s1 gives the pairs (cg,
        // cg1) and (remote_schedule, s1).
        parameters.add(new NameValueArgument("remote_schedule", remoteScheduleName));
        return parameters;
    }
}
