package com.ibm.storage.ess.ni.security.common;

import com.ibm.storage.ess.ni.application.resource.NIUserAccount;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.security.NISecurityDatabaseManager;

/**
 * Dual control of the two security roles: an administrator who is no security administrator may
 * not manage security administrators' accounts or give that role, and a security administrator who
 * is no administrator may not do so for administrators. The code names no rule table or error code;
 * this is the simplest form its callers allow (a guess), and the code below is one too. A null
 * authorization (the server's own call) passes.
 */
public final class NIDualControlSupervisor {
    public static final int DUAL_CONTROL_VIOLATION = -1099688429;

    private static final String ADMIN = "Administrator";
    private static final String SECURITY_ADMIN = "SecurityAdministrator";

    private NIDualControlSupervisor() {
    }

    public static void authorizeUserAccount(NIAuthorizationInfo authInfo, String userName)
            throws NIUnauthorizedServerException {
        NIUserAccount account = NISecurityDatabaseManager.getDatabaseHelper().getUserAccount(userName);
        if (account != null) {
            authorizeUserAccount(authInfo, account);
        }
    }

    public static void authorizeUserAccount(NIAuthorizationInfo authInfo, NIUserAccount account)
            throws NIUnauthorizedServerException {
        if (account != null) {
            authorizeUserGroups(authInfo, account.getUserGroups());
        }
    }

    public static void authorizeUserGroups(NIAuthorizationInfo authInfo, String[] groupNames)
            throws NIUnauthorizedServerException {
        if (groupNames != null) {
            for (String groupName : groupNames) {
                authorizeUserGroup(authInfo, groupName);
            }
        }
    }

    public static void authorizeUserGroup(NIAuthorizationInfo authInfo, String groupName)
            throws NIUnauthorizedServerException {
        if (authInfo == null || authInfo.authorizedAs(groupName)) {
            return;
        }
        if ((ADMIN.equals(groupName) && authInfo.authorizedAs(SECURITY_ADMIN))
                || (SECURITY_ADMIN.equals(groupName) && authInfo.authorizedAs(ADMIN))) {
            throw new NIUnauthorizedServerException(DUAL_CONTROL_VIOLATION,
                    "dual control: user " + authInfo.getUserName() + " may not manage group " + groupName);
        }
    }
}
