package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies a logical subsystem by its storage image and LSS number, with the subsystem ID
 * (SSID) when known. The SSID is not part of the identity.
 */
public class NILSSID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final NIESSID ess;
    private final int lssNumber;
    private int ssid;

    public NILSSID(NIESSID ess, int lssNumber) {
        this.ess = ess;
        this.lssNumber = lssNumber;
    }

    public NILSSID(NIESSID ess, int lssNumber, int ssid) {
        this(ess, lssNumber);
        this.ssid = ssid;
    }

    public NIESSID getESS() {
        return ess;
    }

    public int getLSSNumber() {
        return lssNumber;
    }

    public int getSSID() {
        return ssid;
    }

    public String toString() {
        return ess + "/" + String.format("%02X", lssNumber);
    }
}
