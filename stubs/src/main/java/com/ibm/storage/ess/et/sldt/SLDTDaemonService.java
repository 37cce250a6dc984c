/*
 * Stand-in for the heat-map transfer library (com.ibm.storage.ess.et.sldt), which is not served by
 * any registry. Only the members the server calls.
 */
package com.ibm.storage.ess.et.sldt;

/** The settings of the transfer daemon and whether it runs. */
public class SLDTDaemonService {
    private boolean loadProfile = true;
    private boolean autoDetect = true;
    private boolean startNow;
    private boolean ignorePstSupport;
    private int maxNumber = 30;
    private int dataXferWin = 720;
    private volatile boolean running;

    public void setLoadProfile(boolean loadProfile) { this.loadProfile = loadProfile; }
    public boolean isLoadProfile() { return loadProfile; }
    public void setAutoDetect(boolean autoDetect) { this.autoDetect = autoDetect; }
    public boolean isAutoDetect() { return autoDetect; }
    public void setStartNow(boolean startNow) { this.startNow = startNow; }
    public boolean isStartNow() { return startNow; }
    public void setIgnorePstSupport(boolean ignorePstSupport) { this.ignorePstSupport = ignorePstSupport; }
    public void setMaxNumber(int maxNumber) { this.maxNumber = maxNumber; }
    public int getMaxNumber() { return maxNumber; }
    /** The transfer window in minutes. */
    public void setDataXferWin(int dataXferWin) { this.dataXferWin = dataXferWin; }
    public int getDataXferWin() { return dataXferWin; }
    public boolean isRunning() { return running; }
    void setRunning(boolean running) { this.running = running; }
}
