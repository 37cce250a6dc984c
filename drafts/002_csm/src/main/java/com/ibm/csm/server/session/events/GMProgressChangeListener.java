package com.ibm.csm.server.session.events;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.GMHistoryChangeEvent;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.driver.ESSGMDriver;
import com.ibm.csm.server.session.statesmgr.StateMgr;

/**
 * Recalculates the progress of the Global Mirror sequences whose hardware session has new master
 * history (GMHistoryChangeEvent, posted after each query of the master).
 */
public class GMProgressChangeListener implements InternalEventListener {

	public GMProgressChangeListener() {
		RMLog.log.trace(this, "GMProgressChangeListener", "registering for GM history change events");
		EventService.register(GMHistoryChangeEvent.class, null, this);
	}

	@Override
	public void event(CSMEvent event) {
		if (!(event instanceof GMHistoryChangeEvent)) {
			return;
		}
		String sessionNumber = ((GMHistoryChangeEvent) event).getSessionNumber();
		for (DriverLocal driver : Repository.driver.findDriversByCG(sessionNumber)) {
			if (!(driver.getCgInfo() instanceof ESSGMDriver)) {
				continue;
			}
			StateMgr sm = CSM.getSessionMgr().getSessionStateMgr(driver.getSessionName());
			if (sm != null) {
				sm.updateSequenceProgress(driver.getSequenceName());
			}
		}
	}
}
