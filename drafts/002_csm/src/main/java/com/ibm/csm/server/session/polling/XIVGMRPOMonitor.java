package com.ibm.csm.server.session.polling;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.common.hw.base.xiv.XIVSyncState;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupEvent;
import com.ibm.csm.common.policy.rules.GMXIVRules;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.driver.XIVGMDriver;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;

/**
 * Polls the recovery point of the XIV Global Mirror sessions: the mirror of each driver's primary
 * consistency group is queried and, when it reports RPO lagging or RPO OK, the driver gets the
 * same consistency group event the system would send, so the session shows or clears its RPO
 * lagging message.
 */
public class XIVGMRPOMonitor implements Work {

	private final static int DEFAULT_INTERVAL_SECONDS = 5 * 60;

	private final static int MIN_INTERVAL_SECONDS = 10;

	private final static int MS_PER_SECONDS = 1000;

	private final long pollingInterval;

	private final SchedulerService ss;

	public XIVGMRPOMonitor() {
		int interval = CSMConfiguration.get(CSMConfiguration.XIV_GM_RPO_MONITOR_INTERVAL, DEFAULT_INTERVAL_SECONDS);
		if (interval < MIN_INTERVAL_SECONDS) {
			RMLog.log.warning(this, "XIVGMRPOMonitor", "Interval too small: " + interval);
			interval = MIN_INTERVAL_SECONDS;
		}
		this.pollingInterval = (long) interval * MS_PER_SECONDS;
		this.ss = SchedulerService.getScheduler("CSMPOLL");
		if (null == ss)
			throw new IllegalStateException("Thread pool not yet initialized");
	}

	/** Starts the timed schedule. */
	public void schedule() {
		ss.schedule(this, System.currentTimeMillis() + pollingInterval, pollingInterval);
	}

	/** Cancels any future scheduled work. */
	public void cancel() {
		ss.cancel(this);
	}

	@Override
	public void work() {
		final String METHOD = "work";
		RMLog.log.entry(this, METHOD);
		SessionMgr sessMgr = CSM.getCSM().getSessionManager();
		if (sessMgr.isSessionRestarting()) {
			RMLog.log.exit(this, METHOD, "SessionMgr restarting");
			return;
		}
		SessionList sessionList = sessMgr.getSessionOverviews();
		if (!sessionList.isSuccessful()) {
			RMLog.log.exit(this, METHOD, "Query for Sessions Failed with: " + sessionList);
			return;
		}
		for (SessionOverview overview : sessionList.getOverviews()) {
			if (overview.getCopyRules() instanceof GMXIVRules) {
				monitorSession(overview.getSessionName(), sessMgr);
			}
		}
		RMLog.log.exit(this, METHOD);
	}

	private void monitorSession(String sessionName, SessionMgr sessMgr) {
		final String METHOD = "monitorSession";
		StateMgr stateMgr = sessMgr.getSessionStateMgr(sessionName);
		if (null == stateMgr || !"Prepared".equals(stateMgr.getState())) {
			return;
		}
		for (DriverLocal dl : Repository.driver.findDriverLocalsBySession(sessionName)) {
			if (!(dl.getCgInfo() instanceof XIVGMDriver)) {
				continue;
			}
			XIVGMDriver driver = (XIVGMDriver) dl.getCgInfo();
			String cgName = dl.getHwConsistencyGroupName();
			if (cgName == null || cgName.length() == 0) {
				continue;
			}
			try {
				XIVMirror mirror = driver.getPrimaryCGMirrorStatus();
				if (mirror == null) {
					continue;
				}
				XIVConsistencyGroupEvent.EventType type;
				if (mirror.getSyncState() == XIVSyncState.RPO_Lagging) {
					type = XIVConsistencyGroupEvent.EventType.RPO_LAGGING;
				} else if (mirror.getSyncState() == XIVSyncState.RPO_OK) {
					type = XIVConsistencyGroupEvent.EventType.RPO_OK;
				} else {
					continue;
				}
				StateChangeEvent sce = driver.changeConsistencyGroupState(new XIVConsistencyGroupEvent(type, XIVConsistencyGroup.parse(cgName)));
				if (sce != null) {
					stateMgr.processEvent(sce);
				}
			} catch (Exception e) {
				RMLog.log.exception(this, METHOD, e);
			}
		}
	}
}
