package com.ibm.csm.server.session.policy.actions;

import java.io.Serializable;
import java.util.Date;

import com.ibm.csm.server.CSM;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;

/**
 * A background action that a policy step starts for one sequence of a session, such as a poller
 * waiting for a copy to reach a state. It is built by reflection with the session and sequence
 * name, registers itself with the session manager under its action name and runs on the
 * scheduler; an action of the same name that still runs keeps running and the new one is dropped.
 */
public abstract class ThreadAction implements Work, Serializable {

    private static final long serialVersionUID = 1L;

    /** The first pass runs this long after the action is built. */
    private static final long FIRST_RUN_DELAY = 1000L;

    private final String sessionName;

    private final String sequenceName;

    private final String actionName;

    protected ThreadAction(String sessionName, String sequenceName, String actionName) {
        this.sessionName = sessionName;
        this.sequenceName = sequenceName;
        this.actionName = actionName;
        SessionMgr sessionMgr = CSM.getSessionMgr();
        if (sessionMgr == null || sessionMgr.addRunningAction(this)) {
            getSchedulerService().schedule(this, new Date(System.currentTimeMillis() + FIRST_RUN_DELAY));
        }
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getSequenceName() {
        return sequenceName;
    }

    public String getActionName() {
        return actionName;
    }

    protected StateMgr getStateMgr() {
        SessionMgr sessionMgr = CSM.getSessionMgr();
        return sessionMgr == null ? null : sessionMgr.getSessionStateMgr(sessionName);
    }

    /** Ends the registration, so that the action can be started again. */
    protected void removeAsRunningAction() {
        SessionMgr sessionMgr = CSM.getSessionMgr();
        if (sessionMgr != null) {
            sessionMgr.removeRunningAction(actionName);
        }
    }

    protected SchedulerService getSchedulerService() {
        return SchedulerService.getScheduler("CSMSEC");
    }
}
