/*
 * Grants the user administrator role exactly two permissions, user administration and logon;
 * unlike the session operator role, it gets no session or create-session permission.
 */
package com.ibm.csm.common.security.roles;

import com.ibm.csm.common.CSMUserRole;
import com.ibm.csm.common.permission.LogonPermission;
import com.ibm.csm.common.permission.RMPermission;
import com.ibm.csm.common.permission.UserAdministratorPermission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * May manage users and their access, and look at everything else.
 */
public class UserAdministrator extends CSMUserRole {

    private static final long serialVersionUID = 1L;

    @Override
    public List<RMPermission> getPermissions() {
        // The new ArrayList copies the fixed-size Arrays.asList view, so callers may add to or
        // remove from the returned list.
        return new ArrayList<RMPermission>(Arrays.<RMPermission>asList(new UserAdministratorPermission(),
                new LogonPermission()));
    }
}
