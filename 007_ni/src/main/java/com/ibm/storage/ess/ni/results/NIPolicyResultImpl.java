/*
 * Serves as the base for policy results such as NILocalPolicyTestResultImpl. It adds a policy ID
 * fixed at construction and a Vector of user security actions set afterwards.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.security.NIPolicyResult;
import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;

import java.util.Vector;

/**
 * Outcome of a request on an authentication policy, with the user security actions the change of
 * the policy brings.
 */
public class NIPolicyResultImpl extends NISecurityResultImpl implements NIPolicyResult {
    private static final long serialVersionUID = 1L;

    private final NIAuthenticationPolicyID policyID;
    /**
     * Not final and not set by the constructor, so it stays null until setUserSecurityActions
     * runs; each call replaces the whole Vector reference.
     */
    private Vector userSecurityActions;

    public NIPolicyResultImpl(boolean successful, long code, NIAuthenticationPolicyID policyID) {
        super(successful, code);
        this.policyID = policyID;
    }

    public NIAuthenticationPolicyID getPolicyID() {
        return policyID;
    }

    public void setUserSecurityActions(Vector userSecurityActions) {
        this.userSecurityActions = userSecurityActions;
    }

    public String toString() {
        return super.toString() + "policyID = " + policyID;
    }
}
