package com.ibm.csm.server.session;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.statesmgr.StateMgr;

/**
 * Finds the sessions that a freeze of one session's role pair also freezes: a freeze acts on the
 * whole path between two subsystems (a driver of a Metro Mirror, Global Copy or HyperSwap role
 * pair), so every other session that allows freeze and copies over one of those paths in such a
 * role pair is frozen too, and in turn the sessions that share their paths.
 */
public class OverlappingSessionFinder {

    /**
     * @return the role pair to freeze of each session, by session name, the given one first
     */
    public Map<String, String> getMapOfFreezeAffectedSessions(String sessionName, String sequenceName) {
        final String METHOD = "getMapOfFreezeAffectedSessions";
        Log.entry(this, METHOD, sessionName + " " + sequenceName);
        Map<String, String> affected = new LinkedHashMap<String, String>();
        affected.put(sessionName, sequenceName);
        SessionMgr sessionMgr = CSM.getSessionMgr();
        if (sessionMgr == null) {
            return affected;
        }
        Set<String> paths = new HashSet<String>();
        Deque<DriverLocal> toVisit = new ArrayDeque<DriverLocal>(
                Repository.driver.findDriversBySequence(sequenceName, sessionName));
        Set<DriverLocal> candidates = Repository.driver.findEveryDriverOnServer();
        while (!toVisit.isEmpty()) {
            DriverLocal driver = toVisit.removeFirst();
            if (!paths.add(driver.getDriverName())) {
                continue;
            }
            for (DriverLocal other : candidates) {
                if (!other.getDriverName().equals(driver.getDriverName())
                        || affected.containsKey(other.getSessionName())
                        || !canBeFrozen(sessionMgr.getSessionStateMgr(other.getSessionName()), other.getSequenceName())) {
                    continue;
                }
                Log.trace(this, METHOD, "session " + other.getSessionName() + " role pair " + other.getSequenceName()
                        + " shares path " + other.getDriverName());
                affected.put(other.getSessionName(), other.getSequenceName());
                toVisit.addAll(Repository.driver.findDriversBySequence(other.getSequenceName(), other.getSessionName()));
            }
        }
        Log.exit(this, METHOD, affected);
        return affected;
    }

    private static boolean canBeFrozen(StateMgr sm, String sequenceName) {
        if (sm == null || !sm.getCopyRules().isAllowfreeze()) {
            return false;
        }
        SequenceInfo seq = sm.getSequenceInfo(sequenceName);
        if (seq == null || !seq.isShadowing()) {
            return false;
        }
        String type = seq.getBaseCopyType();
        return "MM".equals(type) || "GC".equals(type) || "HSIB".equals(type);
    }
}
