package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIExtentPoolDeletedEvents.
 */
public interface NIExtentPoolDeletedEventListener extends NIEventListener {
}
