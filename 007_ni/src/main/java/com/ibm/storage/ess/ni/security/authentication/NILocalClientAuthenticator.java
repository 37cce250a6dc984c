package com.ibm.storage.ess.ni.security.authentication;

import com.ibm.storage.ess.ni.application.resource.NIAuthenticationPolicy;
import com.ibm.storage.ess.ni.application.resource.NIUserAccount;
import com.ibm.storage.ess.ni.application.resource.NIUserGroup;
import com.ibm.storage.ess.ni.application.results.security.NIPolicyTestResult;
import com.ibm.storage.ess.ni.exception.NIAuthenticationFailureException;
import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;
import com.ibm.storage.ess.ni.results.NILocalPolicyTestResultImpl;
import com.ibm.storage.ess.ni.security.NIClientAuthenticator;
import com.ibm.storage.ess.ni.security.common.NIAuthenticationInfo;
import com.ibm.storage.ess.ni.security.common.NIAuthorizationInfo;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterMetaData;

/**
 * The authenticator of the local policy: logs users in against the accounts of the local
 * repository (with lockout and password expiry, see {@link NIClientAuthenticatorBase}) and
 * authorizes them by the user groups and scope of their account: a user may call the methods that
 * one of the account's groups allows (a user in no group is in the Default group).
 */
public class NILocalClientAuthenticator extends NIClientAuthenticatorBase implements NIClientAuthenticator {

    public NIAuthorizationInfo getAuthorizationInfo(NIAuthenticationInfo authInfo)
            throws NIAuthenticationFailureException {
        int code = isLocalAuthenticated(authInfo, true);
        if (code != NIAuthenticationFailureException.AUTHENTICATED) {
            throw new NIAuthenticationFailureException(code);
        }
        NIAuthorizationInfo authorization = (NIAuthorizationInfo) authorizationInfoMapping.remove(authInfo);
        NIUserAccount account = databaseHelper.getUserAccount(authInfo.getUsername());
        String[] groups = account.getUserGroups();
        if (groups.length == 0) {
            groups = new String[] { "Default" };
        }
        for (int i = 0; i < groups.length; i++) {
            authorization.addUserGroup(groups[i]);
            NIUserGroup group = databaseHelper.getUserGroup(groups[i]);
            if (group != null) {
                authorization.addAllowedMethods(group.getAllowedMethods());
            }
        }
        authorization.setUserResourceScope(account.getResourceScope());
        return authorization;
    }

    /** Tries the login on this HMC without counting it as a login. */
    public NIPolicyTestResult[] test(NIAuthenticationPolicy policy, NIAuthenticationInfo authInfo) {
        int code = isLocalAuthenticated(authInfo, false);
        boolean authenticated = code == NIAuthenticationFailureException.AUTHENTICATED;
        NIUserGroup[] groups = null;
        boolean expired = false;
        if (authenticated) {
            NIAuthorizationInfo authorization = (NIAuthorizationInfo) authorizationInfoMapping.remove(authInfo);
            NIUserAccount account = databaseHelper.getUserAccount(authInfo.getUsername());
            String[] names = account.getUserGroups();
            if (names.length == 0) {
                names = new String[] { "Default" };
            }
            for (int i = 0; i < names.length; i++) {
                authorization.addUserGroup(names[i]);
            }
            groups = authorization.getUserGroups();
            expired = account.isPasswordExpired();
        }
        return new NIPolicyTestResult[] { new NILocalPolicyTestResultImpl(authenticated, 0L,
                authInfo == null ? null : authInfo.getUsername(), groups,
                authenticated ? null : new NIAuthenticationFailureException(code), code,
                (NIAuthenticationPolicyID) policy.getID(), "HMC2".equals(NIMessageRouterMetaData.getEssServerName()) ? 2 : 1, expired) };
    }
}
