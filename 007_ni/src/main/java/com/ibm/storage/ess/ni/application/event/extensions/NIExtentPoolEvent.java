package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEvent;

/**
 * The extent pool event.
 */
public interface NIExtentPoolEvent extends NIEvent {
}
