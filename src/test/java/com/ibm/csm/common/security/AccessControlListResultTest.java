/*
 * Checks how session permissions imply and combine with one another. It also checks how
 * AccessControlListResult finds a user's role from the entries for the user and for its groups,
 * matching names with or without case.
 */
package com.ibm.csm.common.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.common.permission.AdministratorPermission;
import com.ibm.csm.common.permission.LogonPermission;
import com.ibm.csm.common.permission.RMPermission;
import com.ibm.csm.common.permission.SessionPermission;
import com.ibm.csm.common.security.roles.Administrator;
import com.ibm.csm.common.security.roles.Monitor;
import com.ibm.csm.common.security.roles.SessionOperator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AccessControlListResultTest {

    @Test
    void sessionPermissionImpliesOnlyItsSessionAndActions() {
        // Holds Start and Suspend on S1 only.
        SessionPermission held = new SessionPermission("S1", "Start", "Suspend");
        assertTrue(held.implies(new SessionPermission("S1", "Start")));
        assertFalse(held.implies(new SessionPermission("S1", "Terminate")));
        assertFalse(held.implies(new SessionPermission("S2", "Start")));
        // A * session with null actions implies any action on any session. The administrator
        // permission also implies it; the logon permission does not.
        assertTrue(new SessionPermission("*", (String[]) null).implies(new SessionPermission("S2", "Terminate")));
        assertTrue(new AdministratorPermission().implies(new SessionPermission("S2", "Terminate")));
        assertFalse(new LogonPermission().implies(new SessionPermission("S2", "Terminate")));

        // the same session is the same permission; combining adds the actions
        assertEquals(held, new SessionPermission("S1", "Terminate"));
        // equals compares only the session, so combining merges Terminate into the held actions,
        // which the next check sees.
        held.combinePermissions(new SessionPermission("S1", "Terminate"));
        assertTrue(held.implies(new SessionPermission("S1", "Terminate")));
    }

    @Test
    void roleComesFromTheUserAndItsGroups() {
        CSMPrincipal user = new CSMPrincipal("Bob", 0);
        CSMGroupPrincipal ops = new CSMGroupPrincipal("ops", 1);
        List<AccessControlListEntry> acl = new ArrayList<AccessControlListEntry>();
        acl.add(new AccessControlListEntry(user, Arrays.<RMPermission>asList(new LogonPermission())));
        // The ops group gets session-operator permissions for S1 and S2.
        acl.add(new AccessControlListEntry(ops, new SessionOperator(new String[] { "S1", "S2" }, null).getPermissions()));
        acl.add(new AccessControlListEntry(new CSMPrincipal("root", 0), new Administrator().getPermissions()));
        Map<CSMPrincipal, List<CSMGroupPrincipal>> groups = new HashMap<CSMPrincipal, List<CSMGroupPrincipal>>();
        groups.put(user, Arrays.asList(ops));

        // With this last argument true, the lookups below ignore case and isServerCaseSensitive
        // reports false.
        AccessControlListResult result = new AccessControlListResult("IWNR4007I", new String[0], acl, groups, true);
        // bob itself holds only logon, so the session-operator role for S1 and S2 comes from the
        // ops group's entry.
        SessionOperator role = (SessionOperator) result.getRole(new CSMPrincipal("bob"));
        assertFalse(role.isAllSessionsManaged());
        assertArrayEquals(new String[] { "S1", "S2" }, role.getSessionsManaged());
        assertTrue(result.getRole(new CSMPrincipal("root")) instanceof Administrator);
        // A name with no entry and no group gives null.
        assertNull(result.getRole(new CSMPrincipal("nobody")));
        assertFalse(result.isServerCaseSensitive());

        // With false, names match only in their exact case, so bob finds nothing.
        AccessControlListResult sensitive = new AccessControlListResult("IWNR4007I", new String[0], acl, groups, false);
        assertTrue(sensitive.getRole(new CSMPrincipal("Bob")) instanceof SessionOperator);
        assertNull(sensitive.getRole(new CSMPrincipal("bob")));
        // The list is seen as it is at each lookup: without the group's entry Bob keeps only
        // logon, which gives Monitor.
        acl.remove(1);
        assertTrue(sensitive.getRole(new CSMPrincipal("Bob")) instanceof Monitor);
    }
}
