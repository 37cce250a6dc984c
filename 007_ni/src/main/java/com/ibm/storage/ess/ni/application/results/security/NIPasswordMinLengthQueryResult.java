package com.ibm.storage.ess.ni.application.results.security;

/**
 * The least number of characters of a password.
 */
public interface NIPasswordMinLengthQueryResult extends NISecurityResult {
    int getPasswordMinLength();
}
