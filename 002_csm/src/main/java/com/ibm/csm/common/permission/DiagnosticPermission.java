package com.ibm.csm.common.permission;

/**
 * Permission to make diagnostic log packages.
 */
public class DiagnosticPermission extends RMPermission {

    private static final long serialVersionUID = 1L;

    public DiagnosticPermission() {
        super("diagnostic");
    }
}
