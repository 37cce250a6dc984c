package com.ibm.csm.common.hw.base.svc;

import com.ibm.csm.common.hw.base.ConsistencyGroup;

/**
 * A consistency group on an SVC cluster: its id and name on the cluster ("UNKNOWN" or null while
 * not known). The name the session stores ({@link #getCGroupName()}) joins the system name, the
 * group id and the group name with ':' (and, for remote copy groups, the remote cluster and
 * group id), and is read back with the parseConsistencyGroup methods of the subclasses.
 */
public abstract class SVCConsistencyGroup extends ConsistencyGroup {

    private static final long serialVersionUID = 1L;

    /** Which side of a remote copy group is the primary. */
    public enum PrimaryCluster {
        None, Master, Auxiliary, Unknown
    }

    protected static final String UNKNOWN = "UNKNOWN";

    protected static final String SEPARATOR = ":";

    private String systemConsistencyGroupID;

    private String consistencyGroupName;

    private String cgNameForCreate;

    private PrimaryCluster primary;

    protected SVCConsistencyGroup(String systemName, String systemConsistencyGroupID, String consistencyGroupName) {
        super(systemName, null);
        this.systemConsistencyGroupID = systemConsistencyGroupID;
        this.consistencyGroupName = consistencyGroupName;
    }

    protected static boolean isKnown(String value) {
        return value != null && !UNKNOWN.equalsIgnoreCase(value);
    }

    protected static String valueOrUnknown(String value) {
        return value == null ? UNKNOWN : value;
    }

    @Override
    public String getCGroupName() {
        return new StringBuilder(valueOrUnknown(getSystemName())).append(SEPARATOR)
                .append(valueOrUnknown(systemConsistencyGroupID)).append(SEPARATOR)
                .append(valueOrUnknown(consistencyGroupName)).toString();
    }

    /** Sets the name of the group on the cluster. */
    @Override
    public void setCGroupName(String name) {
        this.consistencyGroupName = name;
    }

    public String getConsistencyGroupName() {
        return consistencyGroupName;
    }

    public void setConsistencyGroupName(String consistencyGroupName) {
        this.consistencyGroupName = consistencyGroupName;
    }

    public boolean isConsistencyGroupNameUnknown() {
        return !isKnown(consistencyGroupName);
    }

    public String getSystemConsistencyGroupID() {
        return systemConsistencyGroupID;
    }

    public void setSystemConsistencyGroupID(String systemConsistencyGroupID) {
        this.systemConsistencyGroupID = systemConsistencyGroupID;
    }

    public boolean isSystemConsistencyGroupIDKnown() {
        return isKnown(systemConsistencyGroupID);
    }

    /** The name asked for when the group is created; null lets the cluster choose one. */
    public String getCgNameForCreate() {
        return cgNameForCreate;
    }

    public void setCgNameForCreate(String cgNameForCreate) {
        this.cgNameForCreate = cgNameForCreate;
    }

    public PrimaryCluster getPrimary() {
        return primary;
    }

    public void setPrimary(PrimaryCluster primary) {
        this.primary = primary;
    }
}
