/*
 * Holds the full picture of a policy test for one user. It records the user name, their
 * NIUserGroup entries, the stored authentication failure and numeric result, and the service URL.
 * It also keeps three string arrays from the remote side: external groups, roles mapped by user
 * name, and roles mapped by group. The policy ID goes to NIPolicyResultImpl with the flag and
 * code. Every field is final, and each getter hands back the stored reference unchanged.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.resource.NIUserGroup;
import com.ibm.storage.ess.ni.application.results.security.NIPolicyTestResult;
import com.ibm.storage.ess.ni.exception.NIAuthenticationFailureException;
import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;

import java.net.URL;

/**
 * Outcome of a test of a remote policy: besides the user's groups, the authentication service that answered and
 * the groups and roles the user was found in there.
 */
public class NIEssPolicyTestResultImpl extends NIPolicyResultImpl implements NIPolicyTestResult {
    private static final long serialVersionUID = 1L;

    private final String userName;
    private final NIUserGroup[] usergroups;
    /**
     * The failure is kept as a value and not thrown, so a test whose authentication failed still
     * yields a result the caller can inspect.
     */
    private final NIAuthenticationFailureException authenticationException;
    /**
     * This numeric outcome is stored next to the exception; the constructor does not check the two
     * against each other.
     */
    private final int authenticationResult;
    private final URL serviceURL;
    private final String[] externalGroups;
    private final String[] userNameMappedRoles;
    private final String[] userGroupMappedRoles;

    public NIEssPolicyTestResultImpl(boolean successful, long code, String userName, NIUserGroup[] usergroups,
            NIAuthenticationFailureException authenticationException, int authenticationResult,
            NIAuthenticationPolicyID policyID, URL serviceURL, String[] externalGroups, String[] userNameMappedRoles,
            String[] userGroupMappedRoles) {
        // The policy ID is passed up rather than kept here, so it is read through
        // NIPolicyResultImpl.
        super(successful, code, policyID);
        this.userName = userName;
        this.usergroups = usergroups;
        this.authenticationException = authenticationException;
        this.authenticationResult = authenticationResult;
        this.serviceURL = serviceURL;
        // The three role and group arrays are stored without checks, so any of them may be
        // whatever the caller passed, including null.
        this.externalGroups = externalGroups;
        this.userNameMappedRoles = userNameMappedRoles;
        this.userGroupMappedRoles = userGroupMappedRoles;
    }

    public String getUserName() {
        return userName;
    }

    public NIUserGroup[] getUsergroups() {
        return usergroups;
    }

    public NIAuthenticationFailureException getAuthenticationException() {
        return authenticationException;
    }

    public int getAuthenticationResult() {
        return authenticationResult;
    }

    public URL getServiceURL() {
        return serviceURL;
    }

    public String[] getExternalGroups() {
        return externalGroups;
    }

    public String[] getUserNameMappedRoles() {
        return userNameMappedRoles;
    }

    public String[] getUserGroupMappedRoles() {
        return userGroupMappedRoles;
    }
}
