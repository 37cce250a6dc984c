package com.ibm.csm.server.session;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.statesmgr.StateMgr;

/**
 * The groups that sessions are put in: a group is stored (SESSIONGROUP) while a session is in it,
 * and a session's group is stored with the session.
 */
public class GroupMgr {

    private static final GroupMgr instance = new GroupMgr();

    private final Set<String> groups = new LinkedHashSet<String>();

    private GroupMgr() {
    }

    public static GroupMgr getInstance() {
        return instance;
    }

    /**
     * Loads the stored groups; groups that no session is in any more are removed.
     */
    public synchronized void startup() {
        final String METHOD = "startup";
        groups.clear();
        groups.addAll(SessionDBCmdHandler.getAllSessionGroups());
        Map<String, Integer> counts = SessionDBCmdHandler.getAllSessionGroupsAndCounts();
        for (String group : counts.keySet()) {
            if (isNamed(group) && !groups.contains(group)) {
                addGroup(group);
            }
        }
        for (String group : groups.toArray(new String[0])) {
            if (!counts.containsKey(group)) {
                removeGroup(group);
            }
        }
        Log.trace(this, METHOD, "session groups: " + groups);
    }

    /**
     * Puts the session in the group (none for an empty or null name).
     */
    public synchronized void updateSessionGroup(StateMgr session, String group) throws CSMDBException {
        String oldGroup = session.getSessionOverview().getGroup();
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updateSessionGroup(session.getSessionName(), group);
        } finally {
            db.close();
        }
        if (isNamed(group) && !groups.contains(group)) {
            addGroup(group);
        }
        session.setGroup(group);
        if (isNamed(oldGroup) && !oldGroup.equals(group)
                && !SessionDBCmdHandler.getAllSessionGroupsAndCounts().containsKey(oldGroup)) {
            removeGroup(oldGroup);
        }
    }

    private void addGroup(String group) {
        try {
            SessionDBCmdHandler.addSessionGroup(group);
            groups.add(group);
        } catch (CSMDBException e) {
            Log.exception(this, "addGroup", e);
        }
    }

    private void removeGroup(String group) {
        try {
            SessionDBCmdHandler.removeSessionGroup(group);
            groups.remove(group);
        } catch (CSMDBException e) {
            Log.exception(this, "removeGroup", e);
        }
    }

    private static boolean isNamed(String group) {
        return group != null && group.trim().length() > 0;
    }
}
