package com.ibm.csm.server.session.polling;

import java.util.Hashtable;

import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.common.hw.results.xiv.XIVQueryMirrorResult;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.RPOSevereLevelThresholdOption;
import com.ibm.csm.common.options.RPOWarningLevelThresholdOption;
import com.ibm.csm.common.policy.rules.GMXIVRules;
import com.ibm.csm.common.policy.rules.MT_MM_GM_XIVRules;
import com.ibm.csm.common.policy.status.RPOSevereThresholdStatusMessage;
import com.ibm.csm.common.policy.status.RPOWarningThresholdStatusMessage;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.driver.XIVGMDriver;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;

/**
 * Polls, on the scheduler CSMPOLL, the RPO of the Global Mirror role pairs of XIV sessions that
 * are not Defined, and shows a warning or severe status message on the session while the RPO is
 * above the role pair's RPO warning or severe threshold (a threshold of 0 is off).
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
        SessionList sessionList = sessMgr.getSessionOverviews();
        if (!sessionList.isSuccessful() || sessionList.isEmpty()) {
            return;
        }
        for (SessionOverview overview : sessionList.getOverviews()) {
            if ((overview.getCopyRules() instanceof GMXIVRules || overview.getCopyRules() instanceof MT_MM_GM_XIVRules)
                    && !"Defined".equals(overview.getState())) {
                StateMgr sm = sessMgr.getSessionStateMgr(overview.getSessionName());
                if (sm == null) {
                    continue;
                }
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
            for (DriverLocal dl : Repository.driver.findDriversBySequence(sequenceName, sm.getSessionName())) {
                if (!(dl.getCgInfo() instanceof XIVGMDriver) || dl.getHwConsistencyGroupName() == null) {
                    continue;
                }
                IXIVHardwareClient client = ((XIVGMDriver) dl.getCgInfo()).getPrimaryHWClient();
                if (client == null) {
                    continue;
                }
                XIVQueryMirrorResult result = client.queryConsistencyGroupMirror(dl.getHwConsistencyGroupName());
                XIVMirror mirror = result.isSuccessful() ? result.getMirror() : null;
                if (mirror != null) {
                    rpo = Math.max(rpo, mirror.getRemoteRpoInSeconds());
                }
            }
            if (rpo >= 0) {
                RMLog.log.debug(this, "monitorSession", sm.getSessionName() + " " + sequenceName + " RPO " + rpo + "s");
                verifyRpoThreshold(sm, sequenceName, rpo);
            }
        }
    }

    private static void verifyRpoThreshold(StateMgr sm, String sequenceName, int rpo) {
        Hashtable<String, Options> options = sm.getCopyRules().getOptions();
        RPOWarningLevelThresholdOption warning = (RPOWarningLevelThresholdOption) options.get(RPOWarningLevelThresholdOption.NAME + sequenceName);
        if (warning == null) {
            warning = (RPOWarningLevelThresholdOption) options.get(RPOWarningLevelThresholdOption.NAME);
        }
        RPOSevereLevelThresholdOption severe = (RPOSevereLevelThresholdOption) options.get(RPOSevereLevelThresholdOption.NAME + sequenceName);
        if (severe == null) {
            severe = (RPOSevereLevelThresholdOption) options.get(RPOSevereLevelThresholdOption.NAME);
        }
        int warningLevel = warning == null ? 0 : warning.getThresholdLevel();
        int severeLevel = severe == null ? 0 : severe.getThresholdLevel();
        String session = sm.getSessionName();
        if (severeLevel != 0 && rpo > severeLevel) {
            sm.addSevereStatusMessage(new RPOSevereThresholdStatusMessage(session, sequenceName, rpo, severeLevel));
        } else if (warningLevel != 0 && rpo > warningLevel) {
            sm.removeSevereStatusMessage(new RPOSevereThresholdStatusMessage(session, sequenceName, rpo, severeLevel));
            sm.addStatusMessage(new RPOWarningThresholdStatusMessage(session, sequenceName, rpo, warningLevel));
        } else {
            sm.removeSevereStatusMessage(new RPOSevereThresholdStatusMessage(session, sequenceName, rpo, severeLevel));
            sm.removeStatusMessage(new RPOWarningThresholdStatusMessage(session, sequenceName, rpo, warningLevel));
        }
    }
}
