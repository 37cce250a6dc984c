package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEvent;

/**
 * The custom role event.
 */
public interface NICustomRoleEvent extends NIEvent {
}
