package com.ibm.storage.ess.ni.application.results.security;

/**
 * The number of days a password must be kept before it may be changed.
 */
public interface NIPasswordMinAgeQueryResult extends NISecurityResult {
    int getPasswordMinAge();
}
