package com.ibm.storage.ess.ni.application.resource;

import java.util.List;

/**
 * The user group as the NI services hand it out; NIUserGroupImpl implements it.
 */
public interface NIUserGroup extends NIResource {
    String getName();

    String getDescription();

    String[] getAllowedMethods();

    void setAllowedMethods(String[] allowedMethods);

    boolean isCustomGroup();

    void setTotalLocalUsers(int users);

    void setTotalRemoteMappings(int mappings);

    int getTotalLocalUsers();

    int getTotalRemoteMappings();

    void setPermissions(List<NICustomRolesPermissions> permissions);

    List<NICustomRolesPermissions> getPermissions();
}
