package com.ibm.storage.ess.ni.application.resource;

import java.io.Serializable;

/**
 * The volumes a host may reach and the LUNs it sees them as.
 */
public interface NIHostVolumeMap extends Serializable {
}
