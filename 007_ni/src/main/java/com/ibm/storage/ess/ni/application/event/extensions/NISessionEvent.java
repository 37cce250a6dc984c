/*
 * Base session event, extended by the member and state events: it gives the LSS, the session ID
 * and an integer state.
 */
package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NISessionID;

/**
 * The sESSion event.
 */
public interface NISessionEvent extends NIEvent {
    NILSSID getLSSID();

    NISessionID getSessionID();

    int getState();
}
