package com.ibm.csm.common.results.query;

/**
 * Details of a Global Mirror sequence on SVC: those of Metro Mirror, with the interval the
 * consistency group is queried at and its data exposure time (-1 when not known).
 */
public class GMSVCSequenceSpecifics extends SequenceSpecifics {

    private static final long serialVersionUID = 1L;

    private final int type;

    private final String[] clusters;

    private final String[] tgtClusters;

    private final String srcIoGroup;

    private final String tgtIoGroup;

    private final int queryInterval;

    private final long exposureTime;

    private final String cgName;

    private boolean freeze_time_found;

    public GMSVCSequenceSpecifics(int type, String[] clusters, String[] tgtClusters, String srcIoGroup,
            String tgtIoGroup, int queryInterval, long exposureTime, String cgName) {
        this.type = type;
        this.clusters = clusters;
        this.tgtClusters = tgtClusters;
        this.srcIoGroup = srcIoGroup;
        this.tgtIoGroup = tgtIoGroup;
        this.queryInterval = queryInterval;
        this.exposureTime = exposureTime;
        this.cgName = cgName;
    }

    /**
     * @return MMSVCSequenceSpecifics.INTERCLUSTER (1) or INTRACLUSTER (2)
     */
    public int getType() {
        return type;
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

    public int getQueryInterval() {
        return queryInterval;
    }

    /**
     * @return the data exposure time, -1 when not known
     */
    public Long getExposureTime() {
        return exposureTime;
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
