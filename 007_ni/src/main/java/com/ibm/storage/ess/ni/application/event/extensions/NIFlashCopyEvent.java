package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEvent;

/**
 * The flash copy event.
 */
public interface NIFlashCopyEvent extends NIEvent {
}
