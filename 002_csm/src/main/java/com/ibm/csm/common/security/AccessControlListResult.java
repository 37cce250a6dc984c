/*
 * Carries the permission list and the group membership map so that getRole can work out a
 * principal's effective role. getRole gathers the principal and every group mapped to it, collects
 * the permissions of all matching entries, then ranks them. Names are compared through same, which
 * honours the server's case setting.
 */
package com.ibm.csm.common.security;

import com.ibm.csm.common.CSMUserRole;
import com.ibm.csm.common.permission.AdministratorPermission;
import com.ibm.csm.common.permission.CreateSessionPermission;
import com.ibm.csm.common.permission.RMPermission;
import com.ibm.csm.common.permission.SessionPermission;
import com.ibm.csm.common.permission.UserAdministratorPermission;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.security.roles.Administrator;
import com.ibm.csm.common.security.roles.Monitor;
import com.ibm.csm.common.security.roles.SessionOperator;
import com.ibm.csm.common.security.roles.UserAdministrator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The access control list: each principal with its permissions, and the groups each user is in.
 */
public class AccessControlListResult extends CmdResult {

    private static final long serialVersionUID = 1L;

    private final List<AccessControlListEntry> accessControlList;

    private final Map<CSMPrincipal, List<CSMGroupPrincipal>> groupMappings;

    private final boolean caseInsensitive;

    public AccessControlListResult(String msgKey, String[] inserts) {
        // An empty list, an empty map and case-sensitive matching, so getRole on this result
        // always returns null.
        this(msgKey, inserts, new ArrayList<AccessControlListEntry>(),
                Collections.<CSMPrincipal, List<CSMGroupPrincipal>>emptyMap(), false);
    }

    /**
     * @param caseInsensitive
     *          whether the server compares user and group names without case
     */
    public AccessControlListResult(String msgKey, String[] inserts, List<AccessControlListEntry> accessControlList,
            Map<CSMPrincipal, List<CSMGroupPrincipal>> groupMappings, boolean caseInsensitive) {
        super(msgKey, inserts);
        this.accessControlList = accessControlList;
        this.groupMappings = groupMappings;
        this.caseInsensitive = caseInsensitive;
    }

    public List<AccessControlListEntry> getAccessControlList() {
        return accessControlList;
    }

    public boolean isServerCaseSensitive() {
        return !caseInsensitive;
    }

    /**
     * @return the role that the permissions of the principal and of its groups make: Administrator,
     *         UserAdministrator, SessionOperator (with session permissions or the permission to
     *         create sessions), Monitor (with other permissions only), or null without permissions
     */
    public CSMUserRole getRole(CSMPrincipal principal) {
        List<CSMPrincipal> holders = new ArrayList<CSMPrincipal>();
        holders.add(principal);
        if (groupMappings != null) {
            for (Map.Entry<CSMPrincipal, List<CSMGroupPrincipal>> e : groupMappings.entrySet()) {
                // Matched with same, so under case-insensitive names a key of user "Bob" also
                // brings in the groups mapped for user "bob".
                if (same(e.getKey(), principal) && e.getValue() != null) {
                    holders.addAll(e.getValue());
                }
            }
        }
        List<RMPermission> held = new ArrayList<RMPermission>();
        for (AccessControlListEntry entry : accessControlList) {
            for (CSMPrincipal p : holders) {
                // A principal listed in several entries gets the permissions of all of them;
                // repeats do no harm, since only the kinds present and the distinct session names
                // matter.
                if (same(entry.getPrincipal(), p) && entry.getPermissions() != null) {
                    held.addAll(entry.getPermissions());
                }
            }
        }
        if (held.isEmpty()) {
            return null;
        }
        boolean operator = false;
        boolean allSessions = false;
        List<String> sessions = new ArrayList<String>();
        String[] actions = null;
        for (RMPermission p : held) {
            if (p instanceof AdministratorPermission) {
                // Administrator wins at once, wherever its permission sits in the list.
                return new Administrator();
            }
            if (p instanceof CreateSessionPermission) {
                operator = true;
            }
            if (p instanceof SessionPermission) {
                operator = true;
                // Each SessionPermission overwrites actions, so the SessionOperator gets the
                // actions of the last one in the list.
                actions = p.getActions();
                if (SessionPermission.ALL_SESSIONS.equals(p.getName())) {
                    allSessions = true;
                }
                else if (!sessions.contains(p.getName())) {
                    sessions.add(p.getName());
                }
            }
        }
        // A second pass, so UserAdministrator ranks below Administrator but above SessionOperator:
        // a session permission for s1 followed by a user administrator permission yields
        // UserAdministrator even though the session permission came first.
        for (RMPermission p : held) {
            if (p instanceof UserAdministratorPermission) {
                return new UserAdministrator();
            }
        }
        if (operator) {
            return allSessions ? new SessionOperator(true, actions)
                    : new SessionOperator(sessions.toArray(new String[sessions.size()]), actions);
        }
        // Reached when permissions were held but none was of the kinds tested above.
        return new Monitor();
    }

    private boolean same(CSMPrincipal a, CSMPrincipal b) {
        if (a == null || b == null) {
            return false;
        }
        if (a.equals(b)) {
            return true;
        }
        // Requires the same type, so a user and a group with the same name never match, even when
        // case is ignored.
        return caseInsensitive && a.getType() == b.getType() && a.getName() != null
                && a.getName().equalsIgnoreCase(b.getName());
    }
}
