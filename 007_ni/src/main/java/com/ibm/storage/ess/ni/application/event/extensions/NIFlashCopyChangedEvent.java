package com.ibm.storage.ess.ni.application.event.extensions;

import java.util.List;

/**
 * The flash copy changed event.
 */
public interface NIFlashCopyChangedEvent extends NIFlashCopyEvent {
    /** The NIFlashCopyChangedEventData of the relationships that changed. */
    List getFlashCopyChangedEventData();
}
