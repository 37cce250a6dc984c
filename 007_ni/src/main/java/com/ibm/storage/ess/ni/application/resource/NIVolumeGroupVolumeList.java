package com.ibm.storage.ess.ni.application.resource;

import java.io.Serializable;

/**
 * The volumes of a volume group, in the form its type keeps them (a mask or a map).
 */
public interface NIVolumeGroupVolumeList extends Serializable {
}
