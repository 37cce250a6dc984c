/*
 * Holds the local policy's user accounts and security settings and builds the objects that act on
 * it: getPolicyAgent gives a new agent around this instance, while getAuthenticator builds an
 * authenticator that gets no reference to the policy. The five password and login getters read
 * through the security settings and fall back to 0 while none are set. The account and settings
 * setters pass their names to addChangedMethod; setQueryingAuthInfo does not.
 */
package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.agent.hmc.NIAuthenticationPolicyAgent;
import com.ibm.storage.ess.ni.agent.hmc.NILocalAuthenticationPolicyAgent;
import com.ibm.storage.ess.ni.application.resource.NILocalAuthenticationPolicy;
import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;
import com.ibm.storage.ess.ni.security.NIClientAuthenticator;
import com.ibm.storage.ess.ni.security.authentication.NILocalClientAuthenticator;
import com.ibm.storage.ess.ni.security.common.NISecurityTableEntry;

import java.util.Vector;

/**
 * The local authentication policy: users log in against the accounts kept on the HMC. When read
 * from the repository it carries those accounts and the security settings.
 */
public class NILocalAuthenticationPolicyImpl extends NIAuthenticationPolicyImpl implements NILocalAuthenticationPolicy {
    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty Vector, so getUserAccountsVector returns no null unless setUserAccounts
     * is given null.
     */
    private Vector userAccounts = new Vector();
    private NISecurityTableEntry securitySettings;
    private boolean queryingAuthInfo;

    public NILocalAuthenticationPolicyImpl(NIAuthenticationPolicyID id) {
        super(id);
    }

    public NIClientAuthenticator getAuthenticator() {
        return new NILocalClientAuthenticator();
    }

    public NIAuthenticationPolicyAgent getPolicyAgent() {
        return new NILocalAuthenticationPolicyAgent(this);
    }

    public Vector getUserAccountsVector() {
        // Returns the held Vector itself; adding to it changes the policy without going through
        // setUserAccounts.
        return userAccounts;
    }

    public void setUserAccounts(Vector userAccounts) {
        this.userAccounts = userAccounts;
        addChangedMethod("setUserAccounts");
    }

    public NISecurityTableEntry getSecuritySettings() {
        return securitySettings;
    }

    public void setSecuritySettings(NISecurityTableEntry securitySettings) {
        this.securitySettings = securitySettings;
        addChangedMethod("setSecuritySettings");
    }

    /** Set while the policy is read to look up a login, when its accounts need not be copied. */
    public void setQueryingAuthInfo(boolean queryingAuthInfo) {
        this.queryingAuthInfo = queryingAuthInfo;
    }

    public boolean isQueryingAuthInfo() {
        return queryingAuthInfo;
    }

    public int getDaysToExpire() {
        // With no settings yet this returns 0, so a new policy reports 0 days to expire, and the
        // four getters below likewise report 0.
        return securitySettings == null ? 0 : securitySettings.getDaysToExpire();
    }

    public int getMaxFailedLogins() {
        return securitySettings == null ? 0 : securitySettings.getMaxFailedLogins();
    }

    public int getPasswordHistory() {
        return securitySettings == null ? 0 : securitySettings.getPasswordHistory();
    }

    public int getPasswordMinAge() {
        return securitySettings == null ? 0 : securitySettings.getPasswordMinAge();
    }

    public int getPasswordMinLength() {
        return securitySettings == null ? 0 : securitySettings.getPasswordMinLength();
    }
}
