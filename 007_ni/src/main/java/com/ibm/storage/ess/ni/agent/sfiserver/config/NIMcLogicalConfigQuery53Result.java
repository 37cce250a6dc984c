package com.ibm.storage.ess.ni.agent.sfiserver.config;

import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.results.NIConfigResultImpl;

/**
 * The answer to query 53 (logical configuration) of a storage image: the summaries of its extent
 * pools and, for a detailed query, the details of a pool (NIMcQuery53ResponseDetailedInfoVer2 or
 * Ver3, by the level asked for).
 */
public class NIMcLogicalConfigQuery53Result extends NIConfigResultImpl {
    private static final long serialVersionUID = 1L;

    private final NIMcQuery53ResponseSummaryInfo[] summaryInfoArray;
    private final Object detailedInfo;

    public NIMcLogicalConfigQuery53Result(NIResourceID resourceID, boolean successful, long code,
            NIMcQuery53ResponseSummaryInfo[] summaryInfoArray, Object detailedInfo) {
        super(resourceID, successful, code);
        this.summaryInfoArray = summaryInfoArray;
        this.detailedInfo = detailedInfo;
    }

    public NIMcQuery53ResponseSummaryInfo[] getSummaryInfoArray() {
        return summaryInfoArray;
    }

    public Object getDetailedInfo() {
        return detailedInfo;
    }
}
