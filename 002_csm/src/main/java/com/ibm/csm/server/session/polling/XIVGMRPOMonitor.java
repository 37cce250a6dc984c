package com.ibm.csm.server.session.polling;

import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.common.hw.base.xiv.XIVSyncState;
import com.ibm.csm.common.policy.rules.GMXIVRules;
import com.ibm.csm.common.policy.rules.MT_MM_GM_XIVRules;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.driver.XIVGMDriver;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;

/**
 * Polls, on the scheduler CSMPOLL, the RPO of the Global Mirror role pairs of XIV sessions that
 * are not Defined: the remote RPO of the group's mirror to the role pair's secondary box, read as
 * the drivers read it. While it is above the session's RPO option, or the mirror is RPO_Lagging,
 * the driver shows its RPO lagging status message on the session, and removes it after.
 */
public class XIVGMRPOMonitor implements Work {

    private static final int DEFAULT_INTERVAL_SECONDS = 60;

    private static final int MIN_INTERVAL_SECONDS = 10;

    private final long pollingInterval;

    private final SchedulerService ss;

    public XIVGMRPOMonitor() {
        int interval = CSMConfiguration.get(CSMConfiguration.XIV_GM_RPO_MONITOR_INTERVAL, DEFAULT_INTERVAL_SECONDS);
        if (interval < MIN_INTERVAL_SECONDS) {
            RMLog.log.warning(this, "XIVGMRPOMonitor", "Interval too small: " + interval);
            interval = MIN_INTERVAL_SECONDS;
        }
        pollingInterval = interval * 1000L;
        ss = SchedulerService.getScheduler("CSMPOLL");
    }

    public void schedule() {
        ss.schedule(this, System.currentTimeMillis() + pollingInterval, pollingInterval);
    }

    public void cancel() {
        ss.cancel(this);
    }

    @Override
    public void work() {
        final String METHOD = "work";
        SessionMgr sessMgr = CSM.getSessionMgr();
        if (sessMgr == null || sessMgr.isSessionRestarting()) {
            return;
        }
        // all sessions: the overviews list only those the current user may view, none on the scheduler's thread
        for (StateMgr sm : sessMgr.getSessionStateMgrs()) {
            if ((sm.getCopyRules() instanceof GMXIVRules || sm.getCopyRules() instanceof MT_MM_GM_XIVRules)
                    && !"Defined".equals(sm.getState())) {
                try {
                    monitorSession(sm);
                } catch (RuntimeException e) {
                    RMLog.log.exception(this, METHOD, e);
                }
            }
        }
    }

    private void monitorSession(StateMgr sm) {
        for (String sequenceName : sm.getParticipatingSequences()) {
            int rpo = -1;
            XIVGMDriver driver = null;
            for (DriverLocal dl : Repository.driver.findDriversBySequence(sequenceName, sm.getSessionName())) {
                if (!(dl.getCgInfo() instanceof XIVGMDriver) || dl.getHwConsistencyGroupName() == null) {
                    continue;
                }
                driver = (XIVGMDriver) dl.getCgInfo();
                try {
                    XIVMirror mirror = driver.getPrimaryCGMirrorStatus();
                    // a mirror the box finds lagging behind its RPO (e.g. its target is down) is above any RPO
                    rpo = mirror == null ? rpo : mirror.getSyncState() == XIVSyncState.RPO_Lagging ? Integer.MAX_VALUE
                        : Math.max(rpo, mirror.getRemoteRpoInSeconds());
                } catch (ControlException e) {
                    RMLog.log.debug(this, "monitorSession", e.toString());
                }
            }
            if (rpo >= 0) {
                RMLog.log.debug(this, "monitorSession", sm.getSessionName() + " " + sequenceName + " RPO " + rpo + "s");
                if (rpo > driver.getRPO(sm.getCopyRules())) {
                    driver.handleRpoLagging();
                } else {
                    driver.removeAnyRpoLaggingMessage();
                }
            }
        }
    }
}
