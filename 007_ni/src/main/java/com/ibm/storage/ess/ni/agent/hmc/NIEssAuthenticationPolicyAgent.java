package com.ibm.storage.ess.ni.agent.hmc;

import com.ibm.storage.ess.ni.resource.NIEssAuthenticationPolicyImpl;

/** The agent of a remote (ESS) policy. */
public class NIEssAuthenticationPolicyAgent extends NIAuthenticationPolicyAgent {

    public NIEssAuthenticationPolicyAgent(NIEssAuthenticationPolicyImpl policy) {
        super(policy);
    }

    /** Looks at the policy as it now stands: its changes are the actions reported next. */
    public void initiate(NIEssAuthenticationPolicyImpl newPolicy) {
        updatedPolicy = newPolicy;
    }
}
