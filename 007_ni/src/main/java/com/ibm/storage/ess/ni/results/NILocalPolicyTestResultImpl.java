/*
 * Holds who logged in on which HMC, the groups found, any failure exception and whether the
 * password had expired. The success flag, code and policy ID sit in NIPolicyResultImpl. Every
 * value is set once in the constructor and returned as given.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.resource.NIUserGroup;
import com.ibm.storage.ess.ni.application.results.security.NIPolicyTestResult;
import com.ibm.storage.ess.ni.exception.NIAuthenticationFailureException;
import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;

/**
 * The result of testing a login against the local policy on one HMC.
 */
public class NILocalPolicyTestResultImpl extends NIPolicyResultImpl implements NIPolicyTestResult {
    private static final long serialVersionUID = 1L;

    private final String userName;
    private final NIUserGroup[] userGroups;
    private final NIAuthenticationFailureException authenticationException;
    private final int authenticationCode;
    private final int hmcNumber;
    private final boolean passwordExpired;

    /**
     * Passes successful, code and policyID to the superclass and stores the rest unchecked, so a
     * null user name, group array or exception comes back as null from its getter.
     */
    public NILocalPolicyTestResultImpl(boolean successful, long code, String userName, NIUserGroup[] userGroups,
            NIAuthenticationFailureException authenticationException, int authenticationCode,
            NIAuthenticationPolicyID policyID, int hmcNumber, boolean passwordExpired) {
        super(successful, code, policyID);
        this.userName = userName;
        this.userGroups = userGroups;
        this.authenticationException = authenticationException;
        this.authenticationCode = authenticationCode;
        this.hmcNumber = hmcNumber;
        this.passwordExpired = passwordExpired;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Returns the stored array reference, so a caller that changes its elements changes this
     * result too.
     */
    public NIUserGroup[] getUsergroups() {
        return userGroups;
    }

    public NIAuthenticationFailureException getAuthenticationException() {
        return authenticationException;
    }

    /**
     * Returns the authenticationCode given to the constructor, whatever the method's name.
     */
    public int getAuthenticationResult() {
        return authenticationCode;
    }

    public int getHMCNumber() {
        return hmcNumber;
    }

    public boolean isPasswordExpired() {
        return passwordExpired;
    }
}
