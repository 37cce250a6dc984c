/*
 * Checks whether a custom role may call a method of the host configuration service. check builds
 * one role granting a single permission and asks checkUserPermissions about the named method and
 * parameter type. It returns the map filed under TRUE, which hasAllPermisionsRequired then judges.
 * The tests cover a permitted call, a role lacking the needed permission, and a method that names
 * no permission.
 */
package com.ibm.storage.ess.ni.security.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.storage.ess.ni.application.resource.NICustomRolesPermissions;
import com.ibm.storage.ess.ni.application.resource.NIHost;
import com.ibm.storage.ess.ni.application.resource.NIUserGroup;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.resource.NIUserGroupImpl;
import com.ibm.storage.ess.ni.services.NIHostConfigurationService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NICustomRolesSpecialCommandRulesTest {

    private static Map<String, List<NICustomRolesPermissions>> check(NICustomRolesPermissions granted,
            String method, Class<?> parameter) {
        NIUserGroupImpl role = new NIUserGroupImpl("hostAdmins", "", new String[0], true);
        role.setPermissions(Collections.singletonList(granted));
        Map<Boolean, Map<String, List<NICustomRolesPermissions>>> result = NICustomRolesSpecialCommandRules
                .checkUserPermissions(new NIUserGroup[] { role }, method, NIHostConfigurationService.class,
                        Arrays.<Class<?>>asList(parameter));
        // Only the TRUE entry is passed on; whatever is filed under FALSE is not examined.
        return result.get(Boolean.TRUE);
    }

    @Test
    void aCustomRoleMayCallAMethodWhosePermissionItGrants() {
        assertTrue(NICustomRolesSpecialCommandRules.hasAllPermisionsRequired(
                check(NICustomRolesPermissions.CONFIGURE_OPEN_SYSTEMS_CONFIGURATION, "createHost", NIHost.class)));
    }

    @Test
    void aCustomRoleWithoutThePermissionIsRefused() {
        assertFalse(NICustomRolesSpecialCommandRules.hasAllPermisionsRequired(
                check(NICustomRolesPermissions.POWER_OFF_SYSTEM, "createHost", NIHost.class)));
    }

    @Test
    void aMethodThatNamesNoPermissionIsRefusedToCustomRoles() {
        assertFalse(NICustomRolesSpecialCommandRules.hasAllPermisionsRequired(
                check(NICustomRolesPermissions.CONFIGURE_OPEN_SYSTEMS_CONFIGURATION, "getHosts", NIESSID.class)));
    }
}
