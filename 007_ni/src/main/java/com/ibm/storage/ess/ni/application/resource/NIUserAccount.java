package com.ibm.storage.ess.ni.application.resource;

import java.util.Date;

/**
 * A user account of the local repository: its name, user groups, resource scope and login state.
 */
public interface NIUserAccount extends NIResource {
    String getName();

    String[] getUserGroups();

    String getResourceScope();

    Date getPasswordChangedDate();

    Date getLastAuthenticatedDate();

    int getNumFailedLogins();

    boolean isAccountLocked();

    NIUserAccountAccessMode getAccessMode();
}
