package com.ibm.csm.common.policy.actions;

import com.ibm.csm.common.policy.Action;
import com.ibm.csm.common.policy.UserCommand.CmdConditional;

/**
 * Starts a poller of the server for a sequence, e.g. the one that waits for the first pass of an
 * initial copy. The poller class is built by name with a (session name, sequence name)
 * constructor. It is started only if its conditions hold.
 */
public class ThreadAction extends Action {

    private static final long serialVersionUID = 1L;

    private final String actionClass;
    private final String sequenceName;
    private CmdConditional[] conditions = new CmdConditional[0];

    public ThreadAction(String actionClass, String sequenceName) {
        this.actionClass = actionClass;
        this.sequenceName = sequenceName;
    }

    /** @return the full name of the poller class */
    public String getActionClass() {
        return actionClass;
    }

    public String getSequenceName() {
        return sequenceName;
    }

    public CmdConditional[] getConditions() {
        return conditions;
    }

    public ThreadAction when(CmdConditional... conditions) {
        this.conditions = conditions;
        return this;
    }

    @Override
    public String toString() {
        return "ThreadAction " + actionClass + " " + sequenceName;
    }
}
