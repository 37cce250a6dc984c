/*
 * Holds the data of one session member event (session type and number, box name and WWNN, LSS,
 * SSID, volumes and event type) and only exposes it through toString.
 */
package com.ibm.csm.common.hw.base.ess;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The volumes of one LSS that joined or left a Global Mirror session, as a session member event
 * reports them.
 */
public class ESSSessionMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int sessionType;

    private final int sessionNumber;

    private final String essName;

    private final long essWwnn;

    private final int lss;

    private final int ssid;

    /**
     * The caller's array reference is kept as is, so later changes to that array show in toString.
     */
    private final ESSVolumeIdentification[] volumes;

    private final int eventType;

    public ESSSessionMember(int sessionType, int sessionNumber, String essName, long essWwnn, int lss, int ssid,
            ESSVolumeIdentification[] volumes, int eventType) {
        this.sessionType = sessionType;
        this.sessionNumber = sessionNumber;
        this.essName = essName;
        this.essWwnn = essWwnn;
        this.lss = lss;
        this.ssid = ssid;
        this.volumes = volumes;
        this.eventType = eventType;
    }

    @Override
    public String toString() {
        // WWNN, LSS and SSID print as lower case hex, e.g. LSS 26 as "1a"; a null volume array
        // prints as "null".
        return "ESSSessionMember[type " + sessionType + ", number " + sessionNumber + ", " + essName + " ("
                + Long.toHexString(essWwnn) + ") LSS " + Integer.toHexString(lss) + " SSID " + Integer.toHexString(ssid)
                + ", event " + eventType + ", volumes " + Arrays.toString(volumes) + "]";
    }
}
