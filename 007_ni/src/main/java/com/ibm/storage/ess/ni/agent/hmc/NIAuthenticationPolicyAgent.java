package com.ibm.storage.ess.ni.agent.hmc;

import com.ibm.storage.ess.ni.application.resource.NIAuthenticationPolicy;
import com.ibm.storage.ess.ni.application.results.security.NIPolicyTestResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.resource.NIAuthenticationPolicyImpl;
import com.ibm.storage.ess.ni.security.common.NIAuthenticationInfo;
import com.ibm.storage.ess.ni.security.common.NIUserSecurityAction;

import java.util.Iterator;
import java.util.Vector;

/**
 * Applies a policy that a client sends to the policy of the same name: the changes the client
 * made (the policy's set methods) are the user security actions, and the policy they give is the
 * updated policy that the security service stores.
 */
public abstract class NIAuthenticationPolicyAgent {
    /** The code of a policy that carries no change. */
    public static final int NO_CHANGE = -1099688403;

    protected final NIAuthenticationPolicyImpl policy;
    protected NIAuthenticationPolicyImpl updatedPolicy;

    protected NIAuthenticationPolicyAgent(NIAuthenticationPolicyImpl policy) {
        this.policy = policy;
    }

    /** Takes the client's policy as the updated one; 0, or NO_CHANGE when it changes nothing. */
    public int applySecurityActions(NIAuthenticationPolicy newPolicy) throws NIServerException {
        updatedPolicy = (NIAuthenticationPolicyImpl) newPolicy;
        return getUserSecurityActions(newPolicy).isEmpty() ? NO_CHANGE : 0;
    }

    public NIAuthenticationPolicy getUpdatedPolicy() {
        return updatedPolicy == null ? policy : updatedPolicy;
    }

    /** The methods the client called on the policy, in order. */
    public Vector getUserSecurityActions(NIAuthenticationPolicy newPolicy) {
        Vector actions = new Vector();
        for (Iterator it = ((NIAuthenticationPolicyImpl) newPolicy).getSetMethods().iterator(); it.hasNext();) {
            actions.add(new NIUserSecurityAction(String.valueOf(it.next()), new Object[0]));
        }
        return actions;
    }

    /** Checks that the administrator who changes the policy can log in under it. */
    public void authenticateAdminAccount(NIAuthenticationInfo authInfo) throws NIUnauthorizedServerException {
        NIAuthenticationPolicy checked = getUpdatedPolicy();
        NIPolicyTestResult[] results = ((NIAuthenticationPolicyImpl) checked).getAuthenticator().test(checked, authInfo);
        for (int i = 0; i < results.length; i++) {
            if (results[i].isSuccessful()) {
                return;
            }
        }
        throw new NIUnauthorizedServerException(results.length == 0 ? -1099688425 : results[0].getCode(), "not authenticated");
    }
}
