package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.agent.hmc.NIAuthenticationPolicyAgent;
import com.ibm.storage.ess.ni.agent.hmc.NILocalAuthenticationPolicyAgent;
import com.ibm.storage.ess.ni.application.resource.NILocalAuthenticationPolicy;
import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;
import com.ibm.storage.ess.ni.security.NIClientAuthenticator;
import com.ibm.storage.ess.ni.security.authentication.NIClientAuthenticatorBase;
import com.ibm.storage.ess.ni.security.common.NISecurityTableEntry;

import java.util.Vector;

/**
 * The local authentication policy: users log in against the accounts of the local repository, under its password
 * settings. The stored policy does not keep the accounts and settings; a copy handed out carries them.
 */
public class NILocalAuthenticationPolicyImpl extends NIAuthenticationPolicyImpl implements NILocalAuthenticationPolicy {
    private static final long serialVersionUID = 1L;

    private Vector userAccounts;
    private NISecurityTableEntry securitySettings;
    private boolean queryingAuthInfo;
    private int daysToExpire;
    private int maxFailedLogins;
    private int passwordMinAge;
    private int passwordMinLength;
    private int passwordHistory;

    public NILocalAuthenticationPolicyImpl(NIAuthenticationPolicyID id) {
        super(id);
    }

    public NIClientAuthenticator getAuthenticator() {
        return new NIClientAuthenticatorBase();
    }

    public NIAuthenticationPolicyAgent getPolicyAgent() {
        return new NILocalAuthenticationPolicyAgent(this);
    }

    public Vector getUserAccountsVector() {
        return userAccounts;
    }

    public void setUserAccounts(Vector userAccounts) {
        this.userAccounts = userAccounts;
    }

    public NISecurityTableEntry getSecuritySettings() {
        return securitySettings;
    }

    public void setSecuritySettings(NISecurityTableEntry securitySettings) {
        this.securitySettings = securitySettings;
        addChangedMethod("setSecuritySettings");
    }

    /** Set for a query by an administrator or security administrator, who may see the accounts. */
    public void setQueryingAuthInfo(boolean queryingAuthInfo) {
        this.queryingAuthInfo = queryingAuthInfo;
    }

    public int getDaysToExpire() {
        return daysToExpire;
    }

    public void setDaysToExpire(int daysToExpire) {
        this.daysToExpire = daysToExpire;
        addChangedMethod("setDaysToExpire");
    }

    public int getMaxFailedLogins() {
        return maxFailedLogins;
    }

    public void setMaxFailedLogins(int maxFailedLogins) {
        this.maxFailedLogins = maxFailedLogins;
        addChangedMethod("setMaxFailedLogins");
    }

    public int getPasswordMinAge() {
        return passwordMinAge;
    }

    public void setPasswordMinAge(int passwordMinAge) {
        this.passwordMinAge = passwordMinAge;
        addChangedMethod("setPasswordMinAge");
    }

    public int getPasswordMinLength() {
        return passwordMinLength;
    }

    public void setPasswordMinLength(int passwordMinLength) {
        this.passwordMinLength = passwordMinLength;
        addChangedMethod("setPasswordMinLength");
    }

    public int getPasswordHistory() {
        return passwordHistory;
    }

    public void setPasswordHistory(int passwordHistory) {
        this.passwordHistory = passwordHistory;
        addChangedMethod("setPasswordHistory");
    }
}
