/*
 * An immutable site of an ID and a name; it shows as its name alone.
 */
package com.ibm.csm.common;

import java.io.Serializable;

/**
 * A site where storage systems stand.
 */
public class SiteLocation implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int siteLocationID;

    private final String siteLocationName;

    public SiteLocation(int siteLocationID, String siteLocationName) {
        this.siteLocationID = siteLocationID;
        this.siteLocationName = siteLocationName;
    }

    public int getSiteLocationID() {
        return siteLocationID;
    }

    public String getSiteLocationName() {
        return siteLocationName;
    }

    @Override
    public String toString() {
        // Only the name is shown, so two sites with different IDs but the same name look alike.
        return siteLocationName;
    }
}
