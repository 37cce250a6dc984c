package com.ibm.csm.common.permission;

/**
 * Permission to log on and look at the replication manager.
 */
public class LogonPermission extends RMPermission {

    private static final long serialVersionUID = 1L;

    public static final LogonPermission permission = new LogonPermission();

    public LogonPermission() {
        super("logon");
    }
}
