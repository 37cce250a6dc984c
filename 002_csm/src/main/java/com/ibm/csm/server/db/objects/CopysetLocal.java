/*
 * Holds one copy set row in memory. The identity, naming, consistency and session fields are fixed
 * at construction; validity and the last command result are the only fields that can change
 * afterward. The volumes are not kept on the object: getElements asks SessionDBCmdHandler for them
 * on each call, keyed by copy set ID and session name, so the list reflects the database at call
 * time rather than at construction.
 */
package com.ibm.csm.server.db.objects;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.db.SessionDBCmdHandler;

import java.util.List;

/**
 * A row of REPMGR.COPYSET: a copy set of a session, known by the ID of its first volume.
 */
public class CopysetLocal {

    private final String copysetID;

    private final String internalName;

    private final String consistencyLevel;

    private final String sessionName;

    private final boolean inGame;

    /**
     * Unlike the other flags, validity is not final and can be changed after construction through
     * setIsValid.
     */
    private boolean isValid;

    private CmdResult lastResult;

    private final boolean isVerified;

    public CopysetLocal(String copysetID, String internalName, String consistencyLevel, String sessionName, boolean inGame,
            boolean isValid, CmdResult lastResult, boolean isVerified) {
        this.copysetID = copysetID;
        this.internalName = internalName;
        this.consistencyLevel = consistencyLevel;
        this.sessionName = sessionName;
        this.inGame = inGame;
        this.isValid = isValid;
        this.lastResult = lastResult;
        this.isVerified = isVerified;
    }

    public String getCopysetID() {
        return copysetID;
    }

    public String getInternalName() {
        return internalName;
    }

    public String getConsistencyLevel() {
        return consistencyLevel;
    }

    public String getSessionName() {
        return sessionName;
    }

    public boolean isInGame() {
        return inGame;
    }

    public boolean isValid() {
        return isValid;
    }

    public void setIsValid(boolean isValid) {
        this.isValid = isValid;
    }

    public CmdResult getLastResult() {
        return lastResult;
    }

    public void setLastResult(CmdResult lastResult) {
        this.lastResult = lastResult;
    }

    public boolean isVerified() {
        return isVerified;
    }

    /**
     * The volumes of the copy set, in the order of their points.
     */
    public List<Element> getElements() {
        // Each call runs a fresh lookup using both copysetID and sessionName; this object caches
        // nothing, so repeated calls can return different lists.
        return SessionDBCmdHandler.findPointsByCopysetAsElement(copysetID, sessionName);
    }
}
