package com.ibm.storage.ess.ni.application.event.extensions;

import java.util.List;

/**
 * The flash copy created event.
 */
public interface NIFlashCopyCreatedEvent extends NIFlashCopyEvent {
    /** The NIRelationships established. */
    List getRelationships();
}
