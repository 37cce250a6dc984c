package com.ibm.csm.common.permission;

/**
 * Permission to manage the paths between storage systems.
 */
public class ManagePathsPermission extends RMPermission {

    private static final long serialVersionUID = 1L;

    public static final ManagePathsPermission permission = new ManagePathsPermission();

    public ManagePathsPermission() {
        super("managePaths");
    }
}
