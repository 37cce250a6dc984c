package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIArraySiteDeletedEvents.
 */
public interface NIArraySiteDeletedEventListener extends NIEventListener {
}
