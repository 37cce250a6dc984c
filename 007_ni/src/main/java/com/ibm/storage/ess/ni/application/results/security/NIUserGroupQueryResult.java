/*
 * Exposes a single user group as a security result through getUserGroup.
 */
package com.ibm.storage.ess.ni.application.results.security;

import com.ibm.storage.ess.ni.application.resource.NIUserGroup;

/**
 * A user group.
 */
public interface NIUserGroupQueryResult extends NISecurityResult {
    NIUserGroup getUserGroup();
}
