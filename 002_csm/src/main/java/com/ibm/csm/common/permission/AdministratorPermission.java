package com.ibm.csm.common.permission;

/**
 * Permission to administer the replication manager. It allows everything.
 */
public class AdministratorPermission extends RMPermission {

    private static final long serialVersionUID = 1L;

    public static final AdministratorPermission permission = new AdministratorPermission();

    public AdministratorPermission() {
        super("administrator");
    }

    /**
     * The administrator may do everything.
     */
    @Override
    public boolean implies(RMPermission other) {
        return other != null;
    }
}
