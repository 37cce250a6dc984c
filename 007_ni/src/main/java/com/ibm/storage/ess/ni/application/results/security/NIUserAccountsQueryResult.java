package com.ibm.storage.ess.ni.application.results.security;

import java.util.Vector;

/**
 * The names of all user accounts.
 */
public interface NIUserAccountsQueryResult extends NISecurityResult {
    Vector getUserAccountNames();
}
