package com.ibm.storage.ess.ni.application.results.security;

import java.util.Vector;

/**
 * The names of the user accounts in a user group.
 */
public interface NIUserAccountsInGroupQueryResult extends NISecurityResult {
    Vector getAccountNames();
}
