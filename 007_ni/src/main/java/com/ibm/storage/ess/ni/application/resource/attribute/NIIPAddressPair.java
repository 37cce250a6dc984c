/*
 * Immutable pair of a primary IP address and its alternate. Both are kept as the plain strings
 * given, with no parsing or checks, and either may be null.
 */
package com.ibm.storage.ess.ni.application.resource.attribute;

import java.io.Serializable;

/**
 * A primary IP address and its alternate.
 */
public class NIIPAddressPair implements Serializable {
    /**
     * A fixed value, so serialized pairs still load as long as the fields keep their names and
     * types.
     */
    private static final long serialVersionUID = 1L;

    private final String primaryIPAddress;
    private final String alternateIPAddress;

    public NIIPAddressPair(String primaryIPAddress, String alternateIPAddress) {
        this.primaryIPAddress = primaryIPAddress;
        this.alternateIPAddress = alternateIPAddress;
    }

    public String getPrimaryIPAddress() {
        return primaryIPAddress;
    }

    public String getAlternateIPAddress() {
        return alternateIPAddress;
    }
}
