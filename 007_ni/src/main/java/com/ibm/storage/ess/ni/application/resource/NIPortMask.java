package com.ibm.storage.ess.ni.application.resource;

import java.io.Serializable;

/**
 * The I/O ports of the storage system that a host may log in through.
 */
public interface NIPortMask extends Serializable {
}
