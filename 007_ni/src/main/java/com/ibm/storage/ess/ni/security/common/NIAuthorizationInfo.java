package com.ibm.storage.ess.ni.security.common;

import com.ibm.storage.ess.ni.application.resource.NIUserGroup;
import com.ibm.storage.ess.ni.resource.NIUserGroupImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What an authenticated user may do: the user's name, the user groups (roles) the user is in, the
 * service methods these groups may call (by their Method.toString() signatures) and the user's
 * resource scope.
 */
public class NIAuthorizationInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String userName;
    private final List<String> groups = new ArrayList<>();
    private final Set<String> allowedMethods = new HashSet<>();
    private String userScope;

    public NIAuthorizationInfo(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void addUserGroup(String groupName) {
        if (!groups.contains(groupName)) {
            groups.add(groupName);
        }
    }

    public void removeUserGroup(String groupName) {
        groups.remove(groupName);
    }

    public NIUserGroup[] getUserGroups() {
        NIUserGroup[] result = new NIUserGroup[groups.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new NIUserGroupImpl(groups.get(i), "", new String[0], false);
        }
        return result;
    }

    public boolean isDEFAULTgroupContained() {
        return groups.contains("Default");
    }

    public boolean authorizedAs(String groupName) {
        return groups.contains(groupName);
    }

    /** Adds the methods one of the user's groups may call. */
    public void addAllowedMethods(String[] methodSignatures) {
        for (String signature : methodSignatures) {
            allowedMethods.add(signature);
        }
    }

    public boolean isMethodAllowed(String methodSignature) {
        return allowedMethods.contains(methodSignature);
    }

    public String getUserScope() {
        return userScope;
    }

    public void setUserResourceScope(String userScope) {
        this.userScope = userScope;
    }
}
