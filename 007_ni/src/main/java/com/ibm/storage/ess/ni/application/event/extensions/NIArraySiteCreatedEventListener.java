package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIArraySiteCreatedEvents.
 */
public interface NIArraySiteCreatedEventListener extends NIEventListener {
}
