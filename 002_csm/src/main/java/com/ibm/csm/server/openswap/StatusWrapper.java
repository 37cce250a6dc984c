package com.ibm.csm.server.openswap;

import com.ibm.csm.common.options.OpenSwapOptions;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.ha.HaManager;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;

/**
 * The HyperSwap status of a session on its AIX hosts, and what its options allow.
 */
public class StatusWrapper {

    private final String sessionName;
    private volatile Status status = Status.Disabled;

    public StatusWrapper(String sessionName) {
        this.sessionName = sessionName;
    }

    public Status getStatus() {
        return status;
    }

    /** Enables; the session's HyperSwap role pair shows its configuration loaded on connected hosts */
    public void enable() {
        status = Status.Enabled;
        StateMgr sm = StateMgr.getStateMgr(sessionName);
        if (sm != null && sm.isNewHyperSwapRules()) {
            String sequence = SessionMgr.tryToFindHSSequence(sm);
            sm.getSequenceInfo(sequence).setIsIOSConnected(true);
            sm.setIOSStateForSequence(sequence, SequenceInfo.IOSLoadState.HS_Cmd_Available);
        }
    }

    /** Disables; a role pair that showed its configuration loaded shows it disabled */
    public void disable() {
        boolean wasEnabled = isEnabled();
        status = Status.Disabled;
        StateMgr sm = StateMgr.getStateMgr(sessionName);
        if (wasEnabled && sm != null && sm.isNewHyperSwapRules()) {
            sendEvent("DISABLE_HYPERSWAP");
        }
    }

    public boolean isEnabled() {
        return status == Status.Enabled;
    }

    public boolean isDisabled() {
        return status == Status.Disabled;
    }

    /** @return true when this server is an HA standby, which leaves the hosts to the active one */
    public boolean isDeactivated() {
        HaManager ha = CSM.getHaManager();
        return ha != null && !ha.canLocalProcessUpdates();
    }

    /** @return true unless the session's options disable HyperSwap */
    public boolean isSwapPolicyEnabled() {
        return !isSwapPolicyDisabled();
    }

    public boolean isSwapPolicyDisabled() {
        OpenSwapOptions options = getOptions();
        return options == null || options.isOpenswapDisabled();
    }

    /** @return true if the session is to be managed on AIX hosts */
    public boolean isOpenSwapManaged() {
        OpenSwapOptions options = getOptions();
        return options != null && options.isOpenswapManaged();
    }

    private OpenSwapOptions getOptions() {
        StateMgr sm = StateMgr.getStateMgr(sessionName);
        if (sm == null || sm.getCopyRules() == null) {
            return null;
        }
        return (OpenSwapOptions) sm.getCopyRules().getOptions().get(OpenSwapOptions.NAME);
    }

    public void sendEvent(String eventName) {
        sendEvent(eventName, false);
    }

    /** Passes an event to the state of the session */
    public void sendEvent(String eventName, boolean force) {
        StateMgr sm = StateMgr.getStateMgr(sessionName);
        if (sm == null) {
            Log.warning(this, "sendEvent", "No session " + sessionName + " for event " + eventName);
            return;
        }
        sm.processEvent(new StateChangeEvent(eventName, force));
    }
}
