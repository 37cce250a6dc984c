package com.ibm.storage.ess.ni.application.resource;

import java.util.Date;

/**
 * A user account of the local user repository on the HMC: its name, user groups (roles), resource
 * scope and the state of its password and logins.
 */
public interface NIUserAccount extends NIResource {
    String getName();

    String[] getUserGroups();

    String getResourceScope();

    NIUserAccountAccessMode getAccessMode();

    Date getLastAuthenticatedDate();

    int getNumFailedLogins();

    Date getPasswordChangedDate();

    boolean isAccountLocked();

    boolean isPasswordExpired();

    int getDaysToExpire();

    Object clone();
}
