package com.ibm.storage.ess.ni.application.results.security;

/**
 * The number of failed logins after which an account is locked (0 never).
 */
public interface NIMaxFailedLoginsQueryResult extends NISecurityResult {
    int getMaxFailedLogins();
}
