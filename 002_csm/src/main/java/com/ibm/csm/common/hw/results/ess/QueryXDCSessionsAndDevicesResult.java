package com.ibm.csm.common.hw.results.ess;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Global Mirror sessions of one or more LSSs and their member volumes: per session its id and
 * state, per member its device number, the states of the primary and secondary and, in the
 * multi-target format, its secondaries. A result over several LSSs holds a result per LSS.
 * <p>
 * The sessions are read from the status words of the box by the hardware layer; the words
 * themselves are kept as they came (see {@link QuerySessionResult}).
 */
public class QueryXDCSessionsAndDevicesResult extends QuerySessionResult {

    private static final long serialVersionUID = 1L;

    private SessionInformation[] theSessions = new SessionInformation[0];

    private boolean dataNotAccessible;

    public QueryXDCSessionsAndDevicesResult() {
        super();
    }

    public QueryXDCSessionsAndDevicesResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    /** A result over several LSSs, one result each. */
    public QueryXDCSessionsAndDevicesResult(QueryXDCSessionsAndDevicesResult[] theResults) {
        super("IWNH1000I", new String[0]);
        setTheResults(theResults);
    }

    @Override
    public QueryXDCSessionsAndDevicesResult[] getTheResults() {
        return (QueryXDCSessionsAndDevicesResult[]) super.getTheResults();
    }

    public void setTheResults(QueryXDCSessionsAndDevicesResult[] theResults) {
        super.setTheResults(theResults);
    }

    public void setSessions(SessionInformation[] theSessions, boolean dataNotAccessible) {
        this.theSessions = theSessions;
        this.dataNotAccessible = dataNotAccessible;
    }

    /** The sessions of this result and of the results per LSS. */
    public SessionInformation[] getTheSessions() {
        List<SessionInformation> sessions = new ArrayList<SessionInformation>(Arrays.asList(theSessions));
        if (getTheResults() != null) {
            for (QueryXDCSessionsAndDevicesResult result : getTheResults()) {
                if (result != null) {
                    sessions.addAll(Arrays.asList(result.getTheSessions()));
                }
            }
        }
        return sessions.toArray(new SessionInformation[sessions.size()]);
    }

    /** The session with the given id, or null if the query found none. */
    public SessionInformation getSessionInformation(int sessionID) {
        for (SessionInformation session : getTheSessions()) {
            if (session.getSessionID() == sessionID) {
                return session;
            }
        }
        return null;
    }

    /** Whether the box could not read the session data of this or any LSS. */
    public boolean isDataNotAccessible() {
        if (dataNotAccessible) {
            return true;
        }
        if (getTheResults() != null) {
            for (QueryXDCSessionsAndDevicesResult result : getTheResults()) {
                if (result != null && result.isDataNotAccessible()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A Global Mirror session and its member volumes. */
    public static class SessionInformation implements Serializable {

        private static final long serialVersionUID = 1L;

        private final int sessionID;

        private final int sessionState;

        private final VolumeMemberInformation[] volumeMembers;

        public SessionInformation(int sessionID, int sessionState, VolumeMemberInformation[] volumeMembers) {
            this.sessionID = sessionID;
            this.sessionState = sessionState;
            this.volumeMembers = volumeMembers;
        }

        public int getSessionID() {
            return sessionID;
        }

        public int getSessionState() {
            return sessionState;
        }

        public VolumeMemberInformation[] getVolumeMembers() {
            return volumeMembers;
        }

        /** The member with the given LSS and device number, or null if the session has none. */
        public VolumeMemberInformation getVolumeMember(int lss, int device) {
            if (volumeMembers != null) {
                for (VolumeMemberInformation member : volumeMembers) {
                    if (member.getDeviceNumberLSS() == lss && member.getDeviceNumberDevice() == device) {
                        return member;
                    }
                }
            }
            return null;
        }
    }

    /** A member volume of a session. */
    public static class VolumeMemberInformation implements Serializable {

        private static final long serialVersionUID = 1L;

        private final int deviceNumberLSS;

        private final int deviceNumberDevice;

        private final int primaryVolumeState;

        private final int secondaryVolumeState;

        private final boolean volumeInRemovePendingState;

        private final boolean multiTargetFormat;

        private final SecondaryVolumeInformation[] secondaryVolumes;

        public VolumeMemberInformation(int deviceNumberLSS, int deviceNumberDevice, int primaryVolumeState,
                int secondaryVolumeState, boolean volumeInRemovePendingState, boolean multiTargetFormat,
                SecondaryVolumeInformation[] secondaryVolumes) {
            this.deviceNumberLSS = deviceNumberLSS;
            this.deviceNumberDevice = deviceNumberDevice;
            this.primaryVolumeState = primaryVolumeState;
            this.secondaryVolumeState = secondaryVolumeState;
            this.volumeInRemovePendingState = volumeInRemovePendingState;
            this.multiTargetFormat = multiTargetFormat;
            this.secondaryVolumes = secondaryVolumes == null ? new SecondaryVolumeInformation[0] : secondaryVolumes;
        }

        public int getDeviceNumberLSS() {
            return deviceNumberLSS;
        }

        public int getDeviceNumberDevice() {
            return deviceNumberDevice;
        }

        public int getPrimaryVolumeState() {
            return primaryVolumeState;
        }

        public int getSecondaryVolumeState() {
            return secondaryVolumeState;
        }

        public boolean isVolumeInRemovePendingState() {
            return volumeInRemovePendingState;
        }

        public boolean isMultiTargetFormat() {
            return multiTargetFormat;
        }

        public SecondaryVolumeInformation[] getSecondaryVolumes() {
            return secondaryVolumes;
        }
    }

    /** A secondary of a member volume in the multi-target format. */
    public static class SecondaryVolumeInformation implements Serializable {

        private static final long serialVersionUID = 1L;

        private final int deviceNumberDevice;

        public SecondaryVolumeInformation(int deviceNumberDevice) {
            this.deviceNumberDevice = deviceNumberDevice;
        }

        public int getDeviceNumberDevice() {
            return deviceNumberDevice;
        }
    }
}
