package com.ibm.csm.common.policy;

import com.ibm.csm.common.policy.UserCommand.CmdConditional;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What a session does when a hardware or state event arrives in a state, e.g. "ALL H1-H2Prepared"
 * or "UNEXPECTED SuspendH1-H2": it runs an operation of the copy rules. An event can stand for
 * conditional events: the first whose conditions all hold is used.
 */
public class Event implements IOperation, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String operationName;
    private final String step;
    private boolean allowRetry;
    private List<Event> conditionalEvents;
    private CmdConditional[] conditionalStatement = new CmdConditional[0];

    public Event(String name, String operationName) {
        this(name, operationName, null);
    }

    public Event(String name, String operationName, String step) {
        this.name = name;
        this.operationName = operationName;
        this.step = step;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getOperationName() {
        return operationName;
    }

    @Override
    public String getStep() {
        return step;
    }

    /** @return whether the event runs again when it arrives twice in the same state */
    public boolean doesEventAllowRetry() {
        return allowRetry;
    }

    public Event allowRetry() {
        this.allowRetry = true;
        return this;
    }

    /** @return whether the event stands for conditional events or has conditions itself */
    public boolean areConditionalCmdsUsed() {
        return conditionalEvents != null || conditionalStatement.length > 0;
    }

    /** @return the events to choose from, in order of priority, or null */
    public List<Event> getConditionalEvents() {
        return conditionalEvents;
    }

    public Event conditional(Event event) {
        if (conditionalEvents == null) {
            conditionalEvents = new ArrayList<Event>();
        }
        conditionalEvents.add(event);
        return this;
    }

    public CmdConditional[] getConditionalStatement() {
        return conditionalStatement;
    }

    public Event when(CmdConditional... conditions) {
        this.conditionalStatement = conditions;
        return this;
    }

    @Override
    public String toString() {
        return name + " (" + operationName + (conditionalStatement.length > 0 ? " when " + Arrays.toString(conditionalStatement) : "") + ")";
    }
}
