package com.ibm.csm.common.results.query;

/**
 * Details of a Metro Mirror sequence on SVC: whether it runs between clusters (type 1) or within
 * one cluster (type 2), the clusters and I/O groups, and the consistency group name.
 */
public class MMSVCSequenceSpecifics extends SequenceSpecifics {

    private static final long serialVersionUID = 1L;

    /** type of a relationship between two clusters */
    public static final int INTERCLUSTER = 1;

    /** type of a relationship within one cluster */
    public static final int INTRACLUSTER = 2;

    private final int type;

    private final String[] clusters;

    private final String[] tgtClusters;

    private final String srcIoGroup;

    private final String tgtIoGroup;

    private final String cgName;

    private boolean freeze_time_found;

    public MMSVCSequenceSpecifics(int type, String[] clusters, String[] tgtClusters, String srcIoGroup, String cgName) {
        this(type, clusters, tgtClusters, srcIoGroup, null, cgName);
    }

    public MMSVCSequenceSpecifics(int type, String[] clusters, String[] tgtClusters, String srcIoGroup,
            String tgtIoGroup, String cgName) {
        this.type = type;
        this.clusters = clusters;
        this.tgtClusters = tgtClusters;
        this.srcIoGroup = srcIoGroup;
        this.tgtIoGroup = tgtIoGroup;
        this.cgName = cgName;
    }

    /**
     * @return INTERCLUSTER (1) or INTRACLUSTER (2)
     */
    public int getType() {
        return type;
    }

    /**
     * @return INTERCLUSTER, INTRACLUSTER or UNKNOWN
     */
    public String getTypeStr(int type) {
        return type == INTERCLUSTER ? "INTERCLUSTER" : type == INTRACLUSTER ? "INTRACLUSTER" : "UNKNOWN";
    }

    public String[] getClusters() {
        return clusters;
    }

    public String[] getTgtClusters() {
        return tgtClusters;
    }

    public String getSrcIoGroup() {
        return srcIoGroup;
    }

    public String getTgtIoGroup() {
        return tgtIoGroup;
    }

    public String getCgName() {
        return cgName;
    }

    public boolean isFreeze_time_found() {
        return freeze_time_found;
    }

    public void setFreeze_time_found(boolean freeze_time_found) {
        this.freeze_time_found = freeze_time_found;
    }
}
