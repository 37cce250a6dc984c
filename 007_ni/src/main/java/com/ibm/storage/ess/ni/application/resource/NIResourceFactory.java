package com.ibm.storage.ess.ni.application.resource;

import com.ibm.storage.ess.ni.resource.NIUserAccountImpl;

/**
 * Builds resources for callers that know only the application interfaces.
 */
public class NIResourceFactory {
    private NIResourceFactory() {
    }

    /** A user account in the given groups with the given resource scope. */
    public static NIUserAccount newUserAccount(String name, String password, String[] userGroups, String resourceScope) {
        return new NIUserAccountImpl(name, password, userGroups, resourceScope);
    }
}
