package com.ibm.storage.ess.ni.agent.hmc;

import com.ibm.storage.ess.ni.resource.NILocalAuthenticationPolicyImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * The agent of the local policy. Its changes are to the password rules, which rename no user, so
 * no local user name has to be updated.
 */
public class NILocalAuthenticationPolicyAgent extends NIAuthenticationPolicyAgent {

    public NILocalAuthenticationPolicyAgent(NILocalAuthenticationPolicyImpl policy) {
        super(policy);
    }

    /** Old user name to new user name, for the accounts a change renames. */
    public Map getLocalUserNameNeedToBeUpdated() {
        return new HashMap();
    }
}
