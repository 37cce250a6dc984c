package com.ibm.csm.common.results.query;

import com.ibm.csm.common.results.CmdResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The storage systems of a session with their roles.
 */
public class SystemRoleInfo extends CmdResult {

    private static final long serialVersionUID = 1L;

    private ArrayList<SystemRole> devices = new ArrayList<SystemRole>();

    /**
     * Sets the systems, naming the role of each from its role number.
     *
     * @param roles
     *          the role names of the session, in copy set order
     */
    public void setSystemRoles(List<SystemRole> systemRoles, String[] roles) {
        devices = new ArrayList<SystemRole>();
        if (systemRoles != null) {
            for (SystemRole s : systemRoles) {
                if (roles != null && s.getRoleNumber() >= 0 && s.getRoleNumber() < roles.length) {
                    s.setRole(roles[s.getRoleNumber()]);
                }
                devices.add(s);
            }
        }
    }

    public ArrayList<SystemRole> getDevices() {
        return devices;
    }
}
