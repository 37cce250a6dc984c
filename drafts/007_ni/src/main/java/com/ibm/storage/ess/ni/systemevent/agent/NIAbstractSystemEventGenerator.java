package com.ibm.storage.ess.ni.systemevent.agent;

import com.ibm.storage.ess.ni.application.resource.NIESS;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.services.NIDomainService;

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
        NIDomainService domain = agent.getDomainService();
        if (domain == null) {
            return "";
        }
        try {
            NIConfigQueryResult result = domain.getESSs();
            if (result.isSuccessful() && !result.getResourceList().isEmpty()) {
                return decorateESSName((NIESS) result.getResourceList().get(0));
            }
        } catch (Exception e) {
            // the name stays unknown
        }
        return "";
    }
}
