package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEvent;

/**
 * The MArray changed event.
 */
public interface NIMArrayChangedEvent extends NIEvent {
}
