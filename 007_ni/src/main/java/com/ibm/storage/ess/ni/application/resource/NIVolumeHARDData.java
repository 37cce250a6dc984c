package com.ibm.storage.ess.ni.application.resource;

import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import java.util.Vector;

/**
 * The HARD extents to apply to a volume.
 */
public interface NIVolumeHARDData extends java.io.Serializable {
    NIResourceID getID();

    Vector getHARDList();
}
