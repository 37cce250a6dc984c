package com.ibm.csm.common.security.roles;

import com.ibm.csm.common.CSMUserRole;
import com.ibm.csm.common.permission.CreateSessionPermission;
import com.ibm.csm.common.permission.LogonPermission;
import com.ibm.csm.common.permission.RMPermission;
import com.ibm.csm.common.permission.SessionPermission;

import java.util.ArrayList;
import java.util.List;

/**
 * May create sessions and run the given actions on the sessions it manages: all of them, or those
 * named.
 */
public class SessionOperator extends CSMUserRole {

    private static final long serialVersionUID = 1L;

    private final boolean allSessionsManaged;

    private final String[] sessionsManaged;

    private final String[] actions;

    /**
     * @param allSessions
     *          whether every session is managed
     * @param actions
     *          the actions allowed on the sessions; null allows every action
     */
    public SessionOperator(boolean allSessions, String[] actions) {
        this.allSessionsManaged = allSessions;
        this.sessionsManaged = new String[0];
        this.actions = actions;
    }

    /**
     * @param sessions
     *          the names of the sessions managed
     * @param actions
     *          the actions allowed on the sessions; null allows every action
     */
    public SessionOperator(String[] sessions, String[] actions) {
        this.allSessionsManaged = false;
        this.sessionsManaged = sessions == null ? new String[0] : sessions;
        this.actions = actions;
    }

    public boolean isAllSessionsManaged() {
        return allSessionsManaged;
    }

    /**
     * @return the names of the sessions managed; empty when all are
     */
    public String[] getSessionsManaged() {
        return sessionsManaged;
    }

    @Override
    public List<RMPermission> getPermissions() {
        List<RMPermission> list = new ArrayList<RMPermission>();
        list.add(new LogonPermission());
        list.add(new CreateSessionPermission());
        if (allSessionsManaged) {
            list.add(new SessionPermission(SessionPermission.ALL_SESSIONS, actions));
        }
        else {
            for (String s : sessionsManaged) {
                if (s != null) {
                    list.add(new SessionPermission(s, actions));
                }
            }
        }
        return list;
    }
}
