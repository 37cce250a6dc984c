package com.ibm.storage.ess.ni.application.event.extensions;

import java.util.List;

/**
 * The flash copy deleted event.
 */
public interface NIFlashCopyDeletedEvent extends NIFlashCopyEvent {
    /** The NIRelationships withdrawn. */
    List getRelationships();
}
