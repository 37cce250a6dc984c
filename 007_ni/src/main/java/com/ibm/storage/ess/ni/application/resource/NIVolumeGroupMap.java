package com.ibm.storage.ess.ni.application.resource;

import java.util.List;

/**
 * The volumes of a map volume group.
 */
public interface NIVolumeGroupMap extends NIVolumeGroupVolumeList {
    List getMapContents();
}
