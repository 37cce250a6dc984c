package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.resource.hardware.NIHardwareResource;
import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.identifiers.hardware.NIHardwareResourceID;

/**
 * A hardware resource changed: the resource before and after the change, with the number of
 * serviceable events open against it before and after.
 */
public class NIHardwareChangedEventImpl extends NIEventImpl {
    private static final long serialVersionUID = 1L;

    private NIHardwareResource oldResource;
    private NIHardwareResource newResource;
    private int oldServiceableEventNum;
    private int newServiceableEventNum;

    public NIHardwareChangedEventImpl(NIHardwareResource oldResource, NIHardwareResource newResource,
            int oldServiceableEventNum, int newServiceableEventNum) {
        this.oldResource = oldResource;
        this.newResource = newResource;
        this.oldServiceableEventNum = oldServiceableEventNum;
        this.newServiceableEventNum = newServiceableEventNum;
    }

    /** The ID of the resource that changed. */
    public NIHardwareResourceID getID() {
        return newResource.getID();
    }

    public NIHardwareResource getOldResource() {
        return oldResource;
    }

    public NIHardwareResource getNewResource() {
        return newResource;
    }

    public String toString() {
        return super.toString() + " [" + oldResource + " -> " + newResource + ", serviceable events "
                + oldServiceableEventNum + " -> " + newServiceableEventNum + "]";
    }
}
