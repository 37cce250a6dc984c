package com.ibm.storage.ess.ni.application.event.extensions;

/**
 * The local authentication policy passwd setting modified event.
 */
public interface NILocalAuthenticationPolicyPasswdSettingModifiedEvent extends NIAuthenticationPolicyEvent {
    int getDaysToExpire();

    int getNumFailedLoginsAllowed();

    int getMinAge();

    int getMinLength();

    int getHistoryLength();
}
