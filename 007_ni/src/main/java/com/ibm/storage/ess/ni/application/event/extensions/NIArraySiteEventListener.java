package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIArraySiteEvents.
 */
public interface NIArraySiteEventListener extends NIEventListener {
}
