package com.ibm.storage.ess.ni.application.results.security;

import java.util.Vector;

/**
 * The names of the user groups of a user account.
 */
public interface NIGroupsInUserAccountQueryResult extends NISecurityResult {
    Vector getGroupNames();
}
