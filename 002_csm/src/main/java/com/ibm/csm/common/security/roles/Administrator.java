/*
 * The top role, holding administrator, user administrator and logon permissions;
 * AccessControlListResult.getRole returns it whenever an AdministratorPermission is held.
 */
package com.ibm.csm.common.security.roles;

import com.ibm.csm.common.CSMUserRole;
import com.ibm.csm.common.permission.AdministratorPermission;
import com.ibm.csm.common.permission.LogonPermission;
import com.ibm.csm.common.permission.RMPermission;
import com.ibm.csm.common.permission.UserAdministratorPermission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * May do everything, users included.
 */
public class Administrator extends CSMUserRole {

    private static final long serialVersionUID = 1L;

    @Override
    public List<RMPermission> getPermissions() {
        // A new modifiable list on each call, so one caller may add or remove entries without
        // affecting another.
        return new ArrayList<RMPermission>(Arrays.<RMPermission>asList(new AdministratorPermission(),
                new UserAdministratorPermission(), new LogonPermission()));
    }
}
