/*
 * Gathers the details of one ESS family box under a name fixed at construction, for display
 * through toString.
 */
package com.ibm.csm.common.hw.base.ess;

import java.io.Serializable;

/**
 * The details of an ESS family box: model, code level, address, DNS name and WWN.
 */
public class ESSInformation implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String essName;

    private String essModel;

    private String codeLevel;

    private String ipAddress;

    private String dnsName;

    private String essWWN;

    /**
     * Only the name is required; the model, code level, addresses and WWN stay null until their
     * setters run.
     */
    public ESSInformation(String essName) {
        this.essName = essName;
    }

    public String getEssName() {
        return essName;
    }

    public void setEssModel(String essModel) {
        this.essModel = essModel;
    }

    public void setCodeLevel(String codeLevel) {
        this.codeLevel = codeLevel;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setDnsName(String dnsName) {
        this.dnsName = dnsName;
    }

    public void setEssWWN(String essWWN) {
        this.essWWN = essWWN;
    }

    @Override
    public String toString() {
        // Fields that were never set print as the text null. For example, a box given only a name
        // and a model shows code level null and WWN null.
        return "ESSInformation[" + essName + ", model " + essModel + ", code level " + codeLevel + ", " + ipAddress
                + " (" + dnsName + "), WWN " + essWWN + "]";
    }
}
