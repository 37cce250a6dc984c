package com.ibm.csm.common.permission;

/**
 * Permission to add, change and remove storage systems and host connections.
 */
public class HardwareMappingPermission extends RMPermission {

    private static final long serialVersionUID = 1L;

    public static final HardwareMappingPermission permission = new HardwareMappingPermission();

    public HardwareMappingPermission() {
        super("hardwareMapping");
    }
}
