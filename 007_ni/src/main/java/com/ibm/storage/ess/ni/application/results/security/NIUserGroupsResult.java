package com.ibm.storage.ess.ni.application.results.security;

import com.ibm.storage.ess.ni.application.resource.NIUserGroup;

/**
 * The user groups (roles) asked for.
 */
public interface NIUserGroupsResult extends NISecurityResult {
    NIUserGroup[] getUserGroups();
}
