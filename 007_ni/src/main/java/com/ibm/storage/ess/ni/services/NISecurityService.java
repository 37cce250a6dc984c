package com.ibm.storage.ess.ni.services;

/**
 * Users, user groups, authentication policies and roles.
 */
public interface NISecurityService {
}
