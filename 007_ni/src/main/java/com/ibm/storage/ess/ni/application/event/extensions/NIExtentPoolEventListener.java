package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIExtentPoolEvents.
 */
public interface NIExtentPoolEventListener extends NIEventListener {
}
