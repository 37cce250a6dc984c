package com.ibm.storage.ess.ni.application.resource;

/**
 * The policy that authenticates the user accounts kept on the HMC itself.
 */
public interface NILocalAuthenticationPolicy extends NIAuthenticationPolicy {
    int getDaysToExpire();

    int getMaxFailedLogins();

    int getPasswordHistory();

    int getPasswordMinAge();

    int getPasswordMinLength();
}
