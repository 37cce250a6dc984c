package com.ibm.csm.server.db.objects;

import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;

/**
 * A source volume of an asynchronous (Global Mirror) pair, with the session and sequence it is in.
 */
public class AsyncSourceInfo {

    private final String sessionName;

    private final String sequenceName;

    private final ESSVolumeIdentification volume;

    public AsyncSourceInfo(String sessionName, String sequenceName, ESSVolumeIdentification volume) {
        this.sessionName = sessionName;
        this.sequenceName = sequenceName;
        this.volume = volume;
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getSequenceName() {
        return sequenceName;
    }

    public ESSVolumeIdentification getVolume() {
        return volume;
    }
}
