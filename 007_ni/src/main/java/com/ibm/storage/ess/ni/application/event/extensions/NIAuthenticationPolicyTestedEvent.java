package com.ibm.storage.ess.ni.application.event.extensions;

/**
 * The authentication policy tested event.
 */
public interface NIAuthenticationPolicyTestedEvent extends NIAuthenticationPolicyEvent {
    String getUserName();

    String getTestResult();
}
