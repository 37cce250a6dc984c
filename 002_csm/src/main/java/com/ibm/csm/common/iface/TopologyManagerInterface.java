package com.ibm.csm.common.iface;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.topology.LSSMappingInfo;
import com.ibm.csm.common.topology.SiteTopologyOverview;

import java.util.List;

/**
 * The site topology: the storage systems of each site and the mappings between them.
 */
public interface TopologyManagerInterface {

    RMCmdResult refreshTopology() throws CSMException;

    SiteTopologyOverview getSiteTopologyOverview() throws CSMException;

    List<LSSMappingInfo> getSiteLSSMappings( String sourceSiteName, String targetSiteName) throws CSMException;
}
