package com.ibm.storage.ess.ni.application.resource;

import java.io.Serializable;
import java.util.Date;

/**
 * Machine reported product data: what a storage system's console counts of how it is used, for
 * the maker's service.
 */
public interface NIMrpdData extends Serializable {
    /** Since when the data was counted. */
    Date getStartDate();
}
