package com.ibm.storage.ess.ni.application.resource.hardware;

import com.ibm.storage.ess.ni.identifiers.NIStorageFacilityID;
import com.ibm.storage.ess.ni.identifiers.hardware.NIHardwareResourceID;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.List;

/**
 * A piece of hardware of a storage facility (rack, node, card, port, drive, HMC, ...) in the
 * hardware tree: its attributes as reported for it, its parent and its children.
 */
public interface NIHardwareResource extends Serializable, Cloneable {
    NIHardwareResourceID getID();

    NIStorageFacilityID getSFID();

    String getDisplayID();

    String getLocationCode();

    String getSerial();

    String getMtms();

    String getComponentName();

    int getState();

    void setState(int state);

    int getServiceableEventNum();

    NIHardwareResource getParent();

    List getChildren();

    /** Display IDs of the children, as reported; null when there are none. */
    String[] getChildrenIdList();

    /** Applies the attributes (name to value) that this kind of resource knows. */
    void setSpecialAttrs(Hashtable attributes);

    /** The resources whose state is combined into this one; at least this resource itself. */
    NIHardwareResource[] getCombinedHardwareResource();

    Object clone();
}
