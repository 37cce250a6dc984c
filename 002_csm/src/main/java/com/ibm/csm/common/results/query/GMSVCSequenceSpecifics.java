package com.ibm.csm.common.results.query;

/**
 * Details of a Global Mirror sequence on SVC: those of Metro Mirror, with the interval the
 * consistency group is queried at and its data exposure time (-1 when not known).
 */
public class GMSVCSequenceSpecifics extends MMSVCSequenceSpecifics {

    private static final long serialVersionUID = 1L;

    private final int queryInterval;

    private final long exposureTime;

    public GMSVCSequenceSpecifics(int type, String[] clusters, String[] tgtClusters, String srcIoGroup,
            String tgtIoGroup, int queryInterval, long exposureTime, String cgName) {
        super(type, clusters, tgtClusters, srcIoGroup, tgtIoGroup, cgName);
        this.queryInterval = queryInterval;
        this.exposureTime = exposureTime;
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
}
