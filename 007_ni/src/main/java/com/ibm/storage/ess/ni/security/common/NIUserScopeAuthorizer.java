package com.ibm.storage.ess.ni.security.common;

import com.ibm.storage.ess.ni.application.resource.NIUserAccount;
import com.ibm.storage.ess.ni.commandagent.infrastructure.NICommandProcessor;

/**
 * Checks the resource scope of the user whose command the current NICommandProcessor runs: a user
 * of the global scope "*" may work on every scope, any other user on his own scope only. A call
 * that runs on no command processor is the server's own and is allowed.
 */
public class NIUserScopeAuthorizer {

    private static NIAuthorizationInfo currentAuthorizationInfo() {
        Thread thread = Thread.currentThread();
        return thread instanceof NICommandProcessor ? ((NICommandProcessor) thread).getAuthorizationInfo() : null;
    }

    public boolean isAuthorized(String userScope) {
        NIAuthorizationInfo info = currentAuthorizationInfo();
        if (info == null) {
            return true;
        }
        String issuerScope = info.getUserScope();
        return NIUserScopeRules.GLOBAL_SCOPE.equals(issuerScope)
                || (issuerScope != null && issuerScope.equals(userScope));
    }

    public boolean isAuthorized(NIUserAccount account) {
        return isAuthorized(account.getResourceScope());
    }

    /** Whether the command's user is in the group with the given scope. */
    public boolean isAuthorizedAs(String groupName, String userScope) {
        NIAuthorizationInfo info = currentAuthorizationInfo();
        return info == null || isAuthorizedAs(info, groupName, userScope);
    }

    public boolean isAuthorizedAs(NIAuthorizationInfo info, String groupName, String userScope) {
        return info != null && info.authorizedAs(groupName) && userScope.equals(info.getUserScope());
    }
}
