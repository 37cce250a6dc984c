/*
 * Holds a server name with two mutable reachability flags, one per network; NIRoutingTable creates
 * entries and sets both flags true whenever a server opens a channel.
 */
package com.ibm.storage.ess.ni.messageRouter;

/**
 * What the message router knows of a server: whether it is reached over its primary and over its
 * secondary network.
 */
public class NIRoutingTableEntry {
    private final String essServerName;
    private boolean essOnline;
    private boolean secondaryEssOnline;

    public NIRoutingTableEntry(String essServerName, boolean essOnline, boolean secondaryEssOnline) {
        this.essServerName = essServerName;
        this.essOnline = essOnline;
        this.secondaryEssOnline = secondaryEssOnline;
    }

    public String getEssServerName() {
        return essServerName;
    }

    public boolean isEssOnline() {
        return essOnline;
    }

    public void setEssOnline(boolean essOnline) {
        this.essOnline = essOnline;
    }

    public boolean isSecondaryEssOnline() {
        return secondaryEssOnline;
    }

    public void setSecondaryEssOnline(boolean secondaryEssOnline) {
        this.secondaryEssOnline = secondaryEssOnline;
    }

    public String toString() {
        // Gives the name, then the primary and secondary state, e.g. "HMC1 online/offline" when
        // only the primary network reaches it.
        return essServerName + (essOnline ? " online" : " offline") + (secondaryEssOnline ? "/online" : "/offline");
    }
}
