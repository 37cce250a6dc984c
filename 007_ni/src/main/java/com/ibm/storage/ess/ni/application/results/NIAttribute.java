package com.ibm.storage.ess.ni.application.results;

import java.io.Serializable;

/**
 * The attributes of a copy relationship; their kind depends on the relationship (FlashCopy,
 * safeguarded copy, PPRC).
 */
public interface NIAttribute extends Serializable {
    /** Whether the device reported the attributes; false when they could not be read. */
    boolean isValid();
}
