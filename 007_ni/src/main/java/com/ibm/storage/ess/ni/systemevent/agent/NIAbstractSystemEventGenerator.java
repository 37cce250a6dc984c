package com.ibm.storage.ess.ni.systemevent.agent;

import com.ibm.storage.ess.ni.application.resource.NIESS;
import com.ibm.storage.ess.ni.event.NIEventImpl;

import java.util.List;

/**
 * Base of the system event generators: each belongs to the system event agent, through which it
 * reaches the services, and names a storage image in its events by its decorated name.
 */
public abstract class NIAbstractSystemEventGenerator implements NISystemEventGenerator {
    protected final NISystemEventAgent agent;

    protected NIAbstractSystemEventGenerator(NISystemEventAgent agent) {
        this.agent = agent;
    }

    public abstract List generateFromEvent(NIEventImpl event);

    /**
     * The resources of a storage image are seen by both its LPARs; the peer monitor chooses the
     * one that reports them.
     */
    public boolean ownResourceLocally(NIEventImpl event) {
        return false;
    }

    /** The storage image's name as events show it: its user name and its ID. */
    protected String decorateESSName(NIESS ess) {
        if (ess == null) {
            return "";
        }
        String name = ess.getUserName();
        return name == null || name.isEmpty() ? String.valueOf(ess.getID()) : name + " (" + ess.getID() + ")";
    }

    /** The decorated name of the storage image this server manages, "" when it is not known. */
    protected String decorateESSName() {
        return NISystemEventUtil.getEssName(agent);
    }
}
