/*
 * Event carrying an MArray resource as it was before and after a change; it extends NIEvent
 * directly.
 */
package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.application.resource.NIMArray;

/**
 * The MArray changed event.
 */
public interface NIMArrayChangedEvent extends NIEvent {
    NIMArray getOldResource();

    NIMArray getNewResource();
}
