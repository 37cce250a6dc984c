/*
 * Handles each Global Mirror history change event for the sessions whose in-use Global Mirror
 * session IDs include the event's session number. For each such session it recomputes the progress
 * of all its sequences and publishes its session info. The constructor registers the listener with
 * the event service. The in-use map belongs to the session manager and is locked only while it is
 * scanned.
 */
package com.ibm.csm.server.session.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.GMHistoryChangeEvent;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.statesmgr.StateMgr;

/**
 * When a Global Mirror master reports new history (its progress), the progress of the sessions
 * that use that Global Mirror session number is computed again and shown.
 */
public class GMProgressChangeListener implements InternalEventListener {

    public GMProgressChangeListener() {
        RMLog.log.trace(this, "GMProgressChangeListener", "registering for GM history change events");
        EventService.register(GMHistoryChangeEvent.class, null, this);
    }

    @Override
    public void event(CSMEvent event) {
        final String METHOD = "event";
        if (!(event instanceof GMHistoryChangeEvent)) {
            return;
        }
        SessionMgr sessionMgr = CSM.getSessionMgr();
        // Until the session manager exists and has an in-use map, events are dropped.
        if (sessionMgr == null || sessionMgr.getGMSessionIDsInUse() == null) {
            return;
        }
        try {
            // The number is trimmed first, so " 12 " gives 12. A non-numeric or null number
            // throws, and the RuntimeException catch below logs it.
            int number = Integer.parseInt(((GMHistoryChangeEvent) event).getSessionNumber().trim());
            ArrayList<String> sessions = new ArrayList<String>();
            Map<String, HashMap<String, Set<Integer>>> inUse = sessionMgr.getGMSessionIDsInUse();
            // Names are only collected while the map is locked, so the lock is not held during the
            // progress updates.
            synchronized (inUse) {
                for (Map.Entry<String, HashMap<String, Set<Integer>>> session : inUse.entrySet()) {
                    for (Set<Integer> ids : session.getValue().values()) {
                        if (ids.contains(Integer.valueOf(number))) {
                            sessions.add(session.getKey());
                            // One matching group is enough, so a session is listed once even if
                            // several of its groups hold the number.
                            break;
                        }
                    }
                }
            }
            for (String sessionName : sessions) {
                StateMgr sm = sessionMgr.getSessionStateMgr(sessionName);
                // A listed session with no state manager is skipped.
                if (sm != null) {
                    RMLog.log.trace(this, METHOD, "GM session " + number + " progress changed for " + sessionName);
                    sm.updateSequenceProgress(new ArrayList<Sequence>(sm.getCopyRules().getSequences().values()));
                    sm.throwSessionInfoEvent();
                }
            }
        } catch (RuntimeException e) {
            RMLog.log.exception(this, METHOD, e);
        }
    }
}
