/*
 * Stand-in for the heat-map transfer library (com.ibm.storage.ess.et.sldt), which is not served by
 * any registry. Only the members the server calls.
 */
package com.ibm.storage.ess.et.sldt;

import java.io.File;

/** The one set of managers of the daemon, and its work directory. */
public class SLDTDaemonManagerFactory {
    private static final SLDTDaemonManagerFactory INSTANCE = new SLDTDaemonManagerFactory();
    private static File workDir = new File(".");

    private final DS8KDeviceManager deviceManager = new DS8KDeviceManager();
    private final SLDTDaemonRelationshipManager relationshipManager = new SLDTDaemonRelationshipManager();
    private final SLDTDaemonXferResultManager resultManager = new SLDTDaemonXferResultManager();

    public static SLDTDaemonManagerFactory getInstance() {
        return INSTANCE;
    }

    public static void setWorkDir(String dir) {
        workDir = new File(dir);
    }

    public static File getWorkDir() {
        return workDir;
    }

    public SLDTDaemonDeviceManager getDeviceManager() { return deviceManager; }
    public SLDTDaemonRelationshipManager getRelationshipManager() { return relationshipManager; }
    public SLDTDaemonXferResultManager getResultManager() { return resultManager; }
}
