/*
 * The role granted only the logon permission; getRole falls back to it when permissions are held
 * but none ranks higher.
 */
package com.ibm.csm.common.security.roles;

import com.ibm.csm.common.CSMUserRole;
import com.ibm.csm.common.permission.LogonPermission;
import com.ibm.csm.common.permission.RMPermission;

import java.util.ArrayList;
import java.util.List;

/**
 * May log on and look.
 */
public class Monitor extends CSMUserRole {

    private static final long serialVersionUID = 1L;

    @Override
    public List<RMPermission> getPermissions() {
        // A fresh list on each call.
        List<RMPermission> list = new ArrayList<RMPermission>();
        list.add(new LogonPermission());
        return list;
    }
}
