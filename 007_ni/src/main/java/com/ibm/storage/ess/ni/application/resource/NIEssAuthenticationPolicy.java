package com.ibm.storage.ess.ni.application.resource;

import java.util.List;
import java.util.Map;

/**
 * A remote authentication policy: the services that authenticate its users, how their names and groups map to user
 * roles and scopes, and the local administrator that may still log in.
 */
public interface NIEssAuthenticationPolicy extends NIAuthenticationPolicy {
    List getAuthenticationServiceURLs();

    String getLocalAdminUseName();

    void setLocalAdminUseName(String localAdminUseName);

    boolean isLocalAdminEnabled();

    void setLocalAdminEnable(boolean localAdminEnabled);

    Map getUserNameMappings();

    Map getUserGroupMappings();

    Map getUserNameScopeMappings();

    Map getUserGroupScopeMappings();
}
