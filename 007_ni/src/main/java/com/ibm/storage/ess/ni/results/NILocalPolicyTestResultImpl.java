package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.resource.NIUserGroup;
import com.ibm.storage.ess.ni.application.results.security.NIPolicyTestResult;
import com.ibm.storage.ess.ni.exception.NIAuthenticationFailureException;
import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;

/**
 * Outcome of a test of the local policy on one management console.
 */
public class NILocalPolicyTestResultImpl extends NIResultImpl implements NIPolicyTestResult {
    private static final long serialVersionUID = 1L;

    private final String userName;
    private final NIUserGroup[] usergroups;
    private final NIAuthenticationFailureException authenticationException;
    private final int authenticationResult;
    private final NIAuthenticationPolicyID policyID;
    private final int hmcNumber;
    private final boolean passwordExpired;

    public NILocalPolicyTestResultImpl(boolean successful, long code, String userName, NIUserGroup[] usergroups, NIAuthenticationFailureException authenticationException, int authenticationResult, NIAuthenticationPolicyID policyID, int hmcNumber, boolean passwordExpired) {
        super(successful, code);
        this.userName = userName;
        this.usergroups = usergroups;
        this.authenticationException = authenticationException;
        this.authenticationResult = authenticationResult;
        this.policyID = policyID;
        this.hmcNumber = hmcNumber;
        this.passwordExpired = passwordExpired;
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
}
