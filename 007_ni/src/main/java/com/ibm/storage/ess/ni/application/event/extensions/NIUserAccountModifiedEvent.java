package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.application.resource.NIUserAccountAccessMode;

/**
 * A user account was modified: its password, role, scope or access mode.
 */
public interface NIUserAccountModifiedEvent extends NIEvent {
    String getOldRole();

    String getNewRole();

    String getOldScope();

    String getNewScope();

    String getIP();

    String getApplication();

    String getAppLevel();

    boolean isPasswordExpired();

    NIUserAccountAccessMode getOldAccessMode();

    NIUserAccountAccessMode getNewAccessMode();
}
