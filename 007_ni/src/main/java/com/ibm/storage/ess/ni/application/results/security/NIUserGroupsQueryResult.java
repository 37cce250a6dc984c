package com.ibm.storage.ess.ni.application.results.security;

import java.util.Vector;

/**
 * The names of all user groups.
 */
public interface NIUserGroupsQueryResult extends NISecurityResult {
    Vector getUserGroupNames();
}
