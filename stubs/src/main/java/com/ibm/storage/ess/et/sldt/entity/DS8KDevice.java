/*
 * Stand-in for the heat-map transfer library (com.ibm.storage.ess.et.sldt), which is not served by
 * any registry. Only the members the server calls.
 */
package com.ibm.storage.ess.et.sldt.entity;

/** A DS8000 box the daemon transfers heat maps from or to, reached through its HMCs. */
public class DS8KDevice {
    private String user;
    private String pwd;
    private String primaryHmcIp;
    private String secondaryHmcIp;
    private String deviceId;

    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public String getPwd() { return pwd; }
    public void setPwd(String pwd) { this.pwd = pwd; }
    public String getPrimaryHmcIp() { return primaryHmcIp; }
    public void setPrimaryHmcIp(String primaryHmcIp) { this.primaryHmcIp = primaryHmcIp; }
    public String getSecondaryHmcIp() { return secondaryHmcIp; }
    public void setSecondaryHmcIp(String secondaryHmcIp) { this.secondaryHmcIp = secondaryHmcIp; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
}
