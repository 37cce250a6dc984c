package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NISessionMemberEvents.
 */
public interface NISessionMemberEventListener extends NIEventListener {
}
