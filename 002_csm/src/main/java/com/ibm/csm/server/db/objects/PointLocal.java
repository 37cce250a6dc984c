package com.ibm.csm.server.db.objects;

/**
 * A row of REPMGR.POINT: one volume (point) of a copy set, by its number in the copy set.
 */
public class PointLocal {

    private final String pointID;

    private final int pointNumber;

    private final String sessionID;

    private final String copysetID;

    public PointLocal(String pointID, int pointNumber, String sessionID, String copysetID) {
        this.pointID = pointID;
        this.pointNumber = pointNumber;
        this.sessionID = sessionID;
        this.copysetID = copysetID;
    }

    public String getPointID() {
        return pointID;
    }

    public int getPointNumber() {
        return pointNumber;
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getCopysetID() {
        return copysetID;
    }
}
