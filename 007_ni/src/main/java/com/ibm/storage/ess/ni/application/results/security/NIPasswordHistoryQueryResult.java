package com.ibm.storage.ess.ni.application.results.security;

/**
 * The number of earlier passwords a new password may not repeat.
 */
public interface NIPasswordHistoryQueryResult extends NISecurityResult {
    int getPasswordHistory();
}
