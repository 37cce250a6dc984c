package com.ibm.storage.ess.ni.security.common;

import com.ibm.storage.ess.ni.application.resource.NIUserAccount;
import com.ibm.storage.ess.ni.resource.NIUserAccountImpl;

import java.util.Arrays;

/**
 * Rules for a user's resource scope: "*" is the global scope, any other word (for example "PUBLIC")
 * names the resources a user may work on. The code gives no format table; a scope here is 1 to 32
 * characters without white space, and a wrong one gets the code below (a guess).
 */
public final class NIUserScopeRules {
    public static final String GLOBAL_SCOPE = "*";
    public static final String PUBLIC_SCOPE = "PUBLIC";
    public static final int INVALID_USER_SCOPE_FORMAT = -1099688427;

    private NIUserScopeRules() {
    }

    /** A missing scope is the public scope. */
    public static String convertNullUserScope(String userScope) {
        return userScope == null ? PUBLIC_SCOPE : userScope;
    }

    /** Returns 0 when the scope is well formed, else the error code. */
    public static int validateUserScopeFormat(String userScope) {
        return userScope != null && userScope.matches("\\S{1,32}") ? 0 : INVALID_USER_SCOPE_FORMAT;
    }

    /**
     * Gives an account without scope the default one of the default accounts: global for
     * administrators and security administrators, public for the others.
     */
    public static void applyDefaultUserScope(NIUserAccount account) {
        if (account.getResourceScope() == null && account instanceof NIUserAccountImpl) {
            String[] groups = account.getUserGroups();
            boolean admin = groups != null && (Arrays.asList(groups).contains("Administrator")
                    || Arrays.asList(groups).contains("SecurityAdministrator"));
            ((NIUserAccountImpl) account).setResourceScope(admin ? GLOBAL_SCOPE : PUBLIC_SCOPE);
        }
    }
}
