/*
 * A plain bean that links a volume to one session: the session info, the role name the volume
 * holds there, whether it is the source, and its copy set ID. Each field keeps its default of null
 * or false until its setter runs, and SessionVolumeMapResult reads these fields to build its JSON.
 */
package com.ibm.csm.common.results.query;

import java.io.Serializable;

/**
 * A session a volume is in, with the role the volume plays there.
 */
public class SessionVolumeMap implements Serializable {

    private static final long serialVersionUID = 1L;

    private SessionInfo session;

    private String roleName;

    private boolean volIsSource;

    private String copysetID;

    public SessionInfo getSession() {
        return session;
    }

    public void setSession(SessionInfo session) {
        this.session = session;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public boolean isVolIsSource() {
        return volIsSource;
    }

    public void setVolIsSource(boolean volIsSource) {
        this.volIsSource = volIsSource;
    }

    public String getCopysetID() {
        return copysetID;
    }

    public void setCopysetID(String copysetID) {
        this.copysetID = copysetID;
    }
}
