package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEvent;

/**
 * The backup volume lock change event.
 */
public interface NIBackupVolumeLockChangeEvent extends NIEvent {
}
