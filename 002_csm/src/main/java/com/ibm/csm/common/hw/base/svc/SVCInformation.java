/*
 * Holds an SVC cluster's details as an immutable snapshot fixed by the constructor. Getters expose
 * the link tolerance, NTP address and code level, and the name appears only in toString.
 */
package com.ibm.csm.common.hw.base.svc;

import java.io.Serializable;

/**
 * The details of an SVC cluster: name, Global Mirror link tolerance, NTP server address and code
 * level.
 */
public class SVCInformation implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    /**
     * Stored as the int passed in; no unit or range is checked here.
     */
    private final int gmLinkTolerance;

    private final String ntpIPAddress;

    private final String codeLevel;

    public SVCInformation(String name, int gmLinkTolerance, String ntpIPAddress, String codeLevel) {
        this.name = name;
        this.gmLinkTolerance = gmLinkTolerance;
        this.ntpIPAddress = ntpIPAddress;
        this.codeLevel = codeLevel;
    }

    public int getGmLinkTolerance() {
        return gmLinkTolerance;
    }

    public String getCodeLevel() {
        return codeLevel;
    }

    public String getNtpIPAddress() {
        return ntpIPAddress;
    }

    @Override
    public String toString() {
        // Null fields print as the text "null", since string concatenation converts them.
        return "SVCInformation[" + name + ", GM link tolerance " + gmLinkTolerance + ", NTP " + ntpIPAddress
                + ", code level " + codeLevel + "]";
    }
}
