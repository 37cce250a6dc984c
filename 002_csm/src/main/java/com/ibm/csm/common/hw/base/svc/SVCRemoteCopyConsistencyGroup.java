package com.ibm.csm.common.hw.base.svc;

import java.util.Date;

/**
 * A remote copy consistency group on an SVC cluster, with its partner group on the remote
 * cluster for a group between two clusters, its cluster state (native state), its cycling mode
 * and period and, for Global Mirror with change volumes, the freeze time, the cluster time and
 * the data exposure between them.
 */
public class SVCRemoteCopyConsistencyGroup extends SVCConsistencyGroup {

    private static final long serialVersionUID = 1L;

    private String remoteClusterName;

    private String remoteConsistencyGroupID;

    private int nativeState;

    private String cyclingMode;

    private int cyclePeriod;

    private long dataExposureTime = -1L;

    private Date freezeTime;

    private Date serverDate;

    private String serverDateString;

    public SVCRemoteCopyConsistencyGroup(String systemName, String systemConsistencyGroupID) {
        super(systemName, systemConsistencyGroupID, null);
    }

    /** A group of relationships within one cluster. */
    public SVCRemoteCopyConsistencyGroup(String systemName, String systemConsistencyGroupID, int copyType) {
        this(systemName, systemConsistencyGroupID);
        setCopyType(copyType);
    }

    /** A group of relationships from this cluster to a remote one. */
    public SVCRemoteCopyConsistencyGroup(String systemName, String systemConsistencyGroupID, String remoteClusterName) {
        this(systemName, systemConsistencyGroupID);
        this.remoteClusterName = remoteClusterName;
    }

    /** Reads a group back from the name {@link #getCGroupName()} gave. */
    public static SVCRemoteCopyConsistencyGroup parseConsistencyGroup(String cGroupName, int copyType) {
        String[] parts = cGroupName.split(SEPARATOR, -1);
        SVCRemoteCopyConsistencyGroup group;
        if (parts.length < 3) {
            group = new SVCRemoteCopyConsistencyGroup(null, null, copyType);
            group.setConsistencyGroupName(cGroupName);
            return group;
        }
        group = new SVCRemoteCopyConsistencyGroup(parts[0], parts[1], copyType);
        group.setConsistencyGroupName(parts[2]);
        if (parts.length >= 5) {
            group.remoteClusterName = parts[3];
            group.remoteConsistencyGroupID = parts[4];
        }
        return group;
    }

    @Override
    public String getCGroupName() {
        return new StringBuilder(super.getCGroupName()).append(SEPARATOR)
                .append(valueOrUnknown(remoteClusterName)).append(SEPARATOR)
                .append(valueOrUnknown(remoteConsistencyGroupID)).toString();
    }

    /** Whether the group runs between two clusters. */
    public boolean isInterCluster() {
        return isKnown(remoteClusterName) && !remoteClusterName.equals(getSystemName());
    }

    public String getRemoteClusterName() {
        return remoteClusterName;
    }

    public void setRemoteClusterName(String remoteClusterName) {
        this.remoteClusterName = remoteClusterName;
    }

    public String getRemoteConsistencyGroupID() {
        return remoteConsistencyGroupID;
    }

    public void setRemoteConsistencyGroupID(String remoteConsistencyGroupID) {
        this.remoteConsistencyGroupID = remoteConsistencyGroupID;
    }

    public boolean isRemoteConsistencyGroupIDKnown() {
        return isKnown(remoteConsistencyGroupID);
    }

    public int getNativeState() {
        return nativeState;
    }

    public void setNativeState(int nativeState) {
        this.nativeState = nativeState;
    }

    public String getCyclingMode() {
        return cyclingMode;
    }

    public void setCyclingMode(String cyclingMode) {
        this.cyclingMode = cyclingMode;
    }

    public int getCyclePeriod() {
        return cyclePeriod;
    }

    public void setCyclePeriod(int cyclePeriod) {
        this.cyclePeriod = cyclePeriod;
    }

    /** Milliseconds between the freeze time and the cluster time; -1 when not known. */
    public long getDataExposureTime() {
        return dataExposureTime;
    }

    public void setDataExposureTime(long dataExposureTime) {
        this.dataExposureTime = dataExposureTime;
    }

    public Date getFreezeTime() {
        return freezeTime;
    }

    public void setFreezeTime(Date freezeTime) {
        this.freezeTime = freezeTime;
    }

    public Date getServerDate() {
        return serverDate;
    }

    public void setServerDate(Date serverDate) {
        this.serverDate = serverDate;
    }

    public String getServerDateString() {
        return serverDateString;
    }

    public void setServerDateString(String serverDateString) {
        this.serverDateString = serverDateString;
    }
}
