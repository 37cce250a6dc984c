package com.ibm.storage.ess.ni.agent.hmc.hardware;

import com.ibm.storage.ess.ni.application.resource.hardware.NIHardwareResource;
import com.ibm.storage.ess.ni.application.resource.hardware.NIServiceableEvent;
import com.ibm.storage.ess.ni.identifiers.NIStorageFacilityID;
import com.ibm.storage.ess.ni.resource.hardware.NIAbstractHardwareResource;

import java.io.IOException;
import java.util.List;

/**
 * Reads the hardware tree of a storage facility and its serviceable events from the service tasks
 * of the console (https://localhost:13443/svcapi/svctasks). This console has no such service
 * tasks, so every query fails as an unreachable service does, with an IOException, which the
 * physical configuration agents report as a failed query.
 */
public class NIHardwareResourceQueryAdapter {
    static final String SERVICE_TASKS_URL = "https://localhost:13443/svcapi/svctasks/";

    private static IOException unreachable(String what) {
        return new IOException("hardware service tasks not reachable at " + SERVICE_TASKS_URL + ": " + what);
    }

    /** The storage facility with its hardware tree. */
    /** The domain service of the HMC's command agent, handed in at its start. */
    private static com.ibm.storage.ess.ni.agent.hmc.NIDomainServiceAgent domainService = null;

    public static void initDomainService(com.ibm.storage.ess.ni.agent.hmc.NIDomainServiceAgent dsa) {
        domainService = dsa;
    }

    public static NIHardwareResource init(NIStorageFacilityID sf) throws IOException {
        throw unreachable("storage facility " + sf);
    }

    public static NIHardwareResource getHardwareResourceByID(NIStorageFacilityID sf, String displayID,
            boolean withChildren) throws IOException {
        throw unreachable("hardware resource " + displayID);
    }

    public static NIHardwareResource getHardwareResourceByID(NIStorageFacilityID sf, String displayID,
            NIHardwareResource parent, boolean withChildren) throws IOException {
        throw unreachable("hardware resource " + displayID);
    }

    /** The storage facility a hardware resource's display ID belongs to. */
    public static NIStorageFacilityID getSFID(String displayID) throws IOException {
        throw unreachable("storage facility of " + displayID);
    }

    public static List getServiceableEvts(NIStorageFacilityID sf, String displayID) throws IOException {
        throw unreachable("serviceable events of " + displayID);
    }

    public static NIServiceableEvent getServiceableEventByNumber(int eventNumber) throws IOException {
        throw unreachable("serviceable event " + eventNumber);
    }
}
