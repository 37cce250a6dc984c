package com.ibm.storage.ess.ni.application.resource;

import java.util.List;
import java.util.Map;

/**
 * A remote authentication policy: users log in against an authentication service (reached at
 * its URLs), and their names and the groups they have there are mapped to the user groups and
 * resource scopes of the storage system. A local administrator account may stay usable.
 */
public interface NIEssAuthenticationPolicy extends NIAuthenticationPolicy {
    /** The URLs (java.net.URL) of the authentication service, tried in order. */
    List getAuthenticationServiceURLs();

    /** User group of the storage system to the remote group names (String[]) mapped to it. */
    Map getUserGroupMappings();

    /** User group of the storage system to the remote user names (String[]) mapped to it. */
    Map getUserNameMappings();

    /** Resource scope to the remote group names (String[]) mapped to it. */
    Map getUserGroupScopeMappings();

    /** Resource scope to the remote user names (String[]) mapped to it. */
    Map getUserNameScopeMappings();

    String getLocalAdminUseName();

    void setLocalAdminUseName(String name);

    boolean isLocalAdminEnabled();

    void setLocalAdminEnable(boolean enabled);
}
