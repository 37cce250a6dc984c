/*
 * Records who tested an authentication policy and the result text, stored beside the policy name
 * held by the base event.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NIAuthenticationPolicyTestedEvent;

/**
 * A user tested an authentication policy.
 */
public class NIAuthenticationPolicyTestedEventImpl extends NIAuthenticationPolicyEventImpl implements NIAuthenticationPolicyTestedEvent {
    private static final long serialVersionUID = 1L;

    private String userName;
    private String testResult;

    /**
     * No value is checked, so null or empty names and results pass through to the getters
     * unchanged.
     */
    public NIAuthenticationPolicyTestedEventImpl(String authPolicyName, String userName, String testResult) {
        super(authPolicyName);
        this.userName = userName;
        this.testResult = testResult;
    }

    public String getUserName() {
        return userName;
    }

    public String getTestResult() {
        return testResult;
    }
}
