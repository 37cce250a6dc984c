package com.ibm.storage.ess.ni.messageRouter.common;

import java.io.Serializable;

/**
 * Where a message goes or comes from on the message router: a channel (one of the
 * {@link NIESSNIConstants} channels) of a server (an HMC or an LPAR, by name).
 */
public class NIMessageRouterAddress implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int channel;
    private final String essServerName;

    public NIMessageRouterAddress(int channel, String essServerName) {
        this.channel = channel;
        this.essServerName = essServerName;
    }

    public int getChannel() {
        return channel;
    }

    public String getEssServerName() {
        return essServerName;
    }

    public boolean equals(Object obj) {
        return obj instanceof NIMessageRouterAddress && ((NIMessageRouterAddress) obj).channel == channel
                && String.valueOf(essServerName).equals(String.valueOf(((NIMessageRouterAddress) obj).essServerName));
    }

    public int hashCode() {
        return channel * 31 + String.valueOf(essServerName).hashCode();
    }

    public String toString() {
        return essServerName + ":" + channel;
    }
}
