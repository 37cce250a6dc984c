/*
 * Builds schedule_list, either unfiltered or narrowed to one schedule, and parses each reply node
 * into a Schedule. The optional name is fixed at construction and decides in getParameters whether
 * a schedule argument is sent.
 */
package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVBaseListCommand;
import com.ibm.replication.hw.xiv.XIVBaseListNodeIgnoredException;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;

/**
 * schedule_list, for all schedules or one by name.
 */
public class ScheduleListCommand extends XIVBaseListCommand<Schedule> {

    private static final String NAME = "schedule_list";

    /**
     * Stays null for the no-argument constructor, which means every schedule is listed.
     */
    private String scheduleName = null;

    public ScheduleListCommand() {
        super(NAME);
    }

    public ScheduleListCommand(String scheduleName) {
        super(NAME);
        // Null is refused here because null is the marker for the unfiltered listing; an empty
        // name is accepted.
        if (scheduleName == null) {
            throw new IllegalArgumentException("schedule name must not be null");
        }
        this.scheduleName = scheduleName;
    }

    @Override
    public Collection<Option> getParameters() {
        Collection<Option> parameters = new ArrayList<Option>();
        // With no name the parameter list is empty; with "daily" it holds schedule=daily.
        if (scheduleName != null) {
            parameters.add(new NameValueArgument("schedule", scheduleName));
        }
        return parameters;
    }

    @Override
    protected Schedule parseXMLNode(Node node) throws XIVBaseListNodeIgnoredException {
        // Nodes other than schedule are rethrown wrapped in XIVBaseListNodeIgnoredException.
        try {
            return Schedule.fromNode(node);
        } catch (IllegalArgumentException iae) {
            throw new XIVBaseListNodeIgnoredException(iae);
        }
    }
}
