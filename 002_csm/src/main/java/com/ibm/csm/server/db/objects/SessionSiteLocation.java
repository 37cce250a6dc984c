package com.ibm.csm.server.db.objects;

/**
 * A row of REPMGR.SITELOCATIONS: the site location given to one site (role) of a session.
 */
public class SessionSiteLocation {

    private final int siteLocationID;

    private final String siteName;

    private final String sessionName;

    public SessionSiteLocation(int siteLocationID, String siteName, String sessionName) {
        this.siteLocationID = siteLocationID;
        this.siteName = siteName;
        this.sessionName = sessionName;
    }

    public int getSiteLocationID() {
        return siteLocationID;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getSessionName() {
        return sessionName;
    }
}
