/*
 * Records new password settings for a named local authentication policy: the name goes to the
 * policy event base, and the five numbers are kept as given and read back through getters.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NILocalAuthenticationPolicyPasswdSettingModifiedEvent;

/**
 * The password settings of the local authentication policy were modified.
 */
public class NILocalAuthenticationPolicyPasswdSettingModifiedEventImpl extends NIAuthenticationPolicyEventImpl implements NILocalAuthenticationPolicyPasswdSettingModifiedEvent {
    private static final long serialVersionUID = 1L;

    /**
     * These fields are set once in the constructor and have no setters.
     */
    private int daysToExpire;
    private int numFailedLoginsAllowed;
    private int minAge;
    private int minLength;
    private int historyLength;

    /**
     * No range checks are made; zero or negative values are stored unchanged.
     */
    public NILocalAuthenticationPolicyPasswdSettingModifiedEventImpl(String authPolicyName, int daysToExpire, int numFailedLoginsAllowed, int minAge, int minLength, int historyLength) {
        // The policy name is handled by the parent; this class keeps only the settings.
        super(authPolicyName);
        this.daysToExpire = daysToExpire;
        this.numFailedLoginsAllowed = numFailedLoginsAllowed;
        this.minAge = minAge;
        this.minLength = minLength;
        this.historyLength = historyLength;
    }

    public int getDaysToExpire() {
        return daysToExpire;
    }

    public int getNumFailedLoginsAllowed() {
        return numFailedLoginsAllowed;
    }

    public int getMinAge() {
        return minAge;
    }

    public int getMinLength() {
        return minLength;
    }

    public int getHistoryLength() {
        return historyLength;
    }
}
