package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIArraySiteChangedEvents.
 */
public interface NIArraySiteChangedEventListener extends NIEventListener {
}
