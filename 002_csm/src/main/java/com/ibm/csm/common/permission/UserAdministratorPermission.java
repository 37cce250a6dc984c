package com.ibm.csm.common.permission;

/**
 * Permission to manage users, groups and their access.
 */
public class UserAdministratorPermission extends RMPermission {

    private static final long serialVersionUID = 1L;

    public static final UserAdministratorPermission permission = new UserAdministratorPermission();

    public UserAdministratorPermission() {
        super("userAdministrator");
    }
}
