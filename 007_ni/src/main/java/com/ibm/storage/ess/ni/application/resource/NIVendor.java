package com.ibm.storage.ess.ni.application.resource;

import java.io.Serializable;

/**
 * The vendor of the storage system.
 */
public interface NIVendor extends Serializable {
}
