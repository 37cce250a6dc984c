package com.ibm.csm.common.results.query;

import java.io.Serializable;

/**
 * A sequence (role pair) of a session that a volume is in: whether the volume is its source, the
 * direction of the sequence and the copy set.
 */
public class SessionVolumeSequenceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sessionName;

    private String sequenceName;

    private String copysetID;

    private boolean volIsSource;

    private int direction;

    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public String getSequenceName() {
        return sequenceName;
    }

    public void setSequenceName(String sequenceName) {
        this.sequenceName = sequenceName;
    }

    public String getCopysetID() {
        return copysetID;
    }

    public void setCopysetID(String copysetID) {
        this.copysetID = copysetID;
    }

    public boolean isVolSource() {
        return volIsSource;
    }

    public void setVolIsSource(boolean volIsSource) {
        this.volIsSource = volIsSource;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }
}
