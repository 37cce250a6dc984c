/*
 * Holds a site location's numeric ID and its name, both fixed at construction. toString renders
 * them as the name followed by the ID in parentheses; for example, name Main with ID 3 gives
 * Main(3).
 */
package com.ibm.csm.server.db.objects;

/**
 * A row of EC.SITELOCATION: a named site where storage systems stand.
 */
public class SiteLocation {

    private final int sitelocationID;

    private final String siteName;

    public SiteLocation(int sitelocationID, String siteName) {
        this.sitelocationID = sitelocationID;
        this.siteName = siteName;
    }

    public int getSitelocationID() {
        return sitelocationID;
    }

    public String getSiteName() {
        return siteName;
    }

    @Override
    public String toString() {
        return siteName + "(" + sitelocationID + ")";
    }
}
