package com.ibm.storage.ess.ni.application.results.security;

import com.ibm.storage.ess.ni.application.results.NIResult;

/**
 * Outcome of a request of the security service (users, groups, policies, password rules).
 */
public interface NISecurityResult extends NIResult {
}
