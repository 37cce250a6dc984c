package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEvent;

/**
 * The ESS event.
 */
public interface NIESSEvent extends NIEvent {
}
