package com.ibm.storage.ess.ni.application.results.security;

import com.ibm.storage.ess.ni.application.resource.NIUserAccount;
import com.ibm.storage.ess.ni.application.results.NIResult;

/**
 * The user account found by a query.
 */
public interface NIUserAccountQueryResult extends NIResult {
    NIUserAccount getUserAccount();
}
