package com.ibm.storage.ess.ni.application.results.security;

/**
 * The number of days after which a password expires (0 never).
 */
public interface NIDaysToExpireQueryResult extends NISecurityResult {
    int getDaysToExpire();
}
