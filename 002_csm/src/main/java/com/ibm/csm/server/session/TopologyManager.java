/*
 * Answers topology queries from two cached fields, a site topology overview and a site-to-site LSS
 * mapping, both read from the topology repository. refreshTopology reinitializes the repository
 * and reloads both fields. The query methods call it only when the field they need is null, so the
 * first query loads the data. The print methods build tab- or space-separated debug text from the
 * same fields, and getSiteLSSMappings logs that text before returning its result.
 */
package com.ibm.csm.server.session;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.TopologyManagerInterface;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.topology.LSSMappingInfo;
import com.ibm.csm.common.topology.SiteBoxInfo;
import com.ibm.csm.common.topology.SiteToSiteMappingInfo;
import com.ibm.csm.common.topology.SiteTopologyInfo;
import com.ibm.csm.common.topology.SiteTopologyOverview;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.log.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implementation of TopologyManagerInterface.
 */

public class TopologyManager implements TopologyManagerInterface{
	
	/**
	 * Null until init or refreshTopology assigns it; getSiteTopologyOverview treats null as the
	 * signal to refresh.
	 */
	SiteTopologyOverview topology;
	/**
	 * Null means no mapping is loaded; getSiteLSSMappings refreshes once and returns null if it is
	 * still null.
	 */
	SiteToSiteMappingInfo siteToSiteMapping;
	HashMap<String,String> siteToBoxMap;
	HashMap<String,String> lssMappingToRole;

	/**
	 * Only the repository is reinitialized here; topology and siteToSiteMapping keep their
	 * previous values until init or refreshTopology reloads them.
	 */
	public void restartTopologyMgr(){
		Repository.topologyRepo.initialize();
	}
	/* 
	 * Initialize topology manager with the cached topology
	 */
	protected void init() {
		// An error overview is the starting value. It is replaced by the cached topology, initializing
		// the repository first when needed.
		SiteTopologyOverview topologyLocal = 
				new SiteTopologyOverview("IWNR3121E", new String[0], new Date());
		topology = topologyLocal;
		if(!Repository.topologyRepo.isInitilized()){
			Repository.topologyRepo.initialize();
		}
		topology = Repository.topologyRepo.getCachedSiteTopology();
		
	}
	
	/** 
	 * This refreshes topology manager with all current topology
	 * @see com.ibm.csm.common.iface.TopologyManagerInterface#refreshTopology()
	 */
	public RMCmdResult refreshTopology() throws CSMException {
		final String METHOD = "refreshTopology";
		
		Log.entry(this, METHOD);
		
		// Initialization runs on every call, so each refresh rebuilds the cache; the isInitilized
		// check below then decides whether the cache can be read.
		Repository.topologyRepo.initialize();
		
		SiteTopologyOverview topologyLocal = new SiteTopologyOverview("IWNR3121E", new String[0], new Date());
		// Stays null when the repository is not initialized, which makes the check below fail and
		// return IWNR3121E.
		SiteToSiteMappingInfo siteToSiteMapLocal = null;
		if(Repository.topologyRepo.isInitilized()){
			topologyLocal = Repository.topologyRepo.getCachedSiteTopology();
			siteToSiteMapLocal = Repository.topologyRepo.getCachedSiteToSiteMappingInfo();
		}else{
			Log.warning(this, METHOD, "Topology has not been initialized, using cached version.");
		}
		
		// Both fields are overwritten even when loading fails, so a failed refresh replaces
		// earlier data with the error overview and a null mapping.
		topology = topologyLocal;
		siteToSiteMapping = siteToSiteMapLocal;
		
		// Any one condition is enough to fail; for example, a loaded topology with a null mapping
		// still returns IWNR3121E.
		if(( null == topology) || ( null == siteToSiteMapping) ||
				( topology.isError())){
			
			Log.error(this, METHOD, "IWNR3121E");
			return new SiteTopologyOverview("IWNR3121E", new String[0], new Date());
		}
				
		Log.exit(this, METHOD, "IWNR3120I");
		// The result is only a status carrier with an empty argument array; the loaded data is
		// read from the fields.
		return new SiteTopologyOverview("IWNR3120I", new String[0], new Date());
	}

	/* (non-Javadoc)
	 * @see com.ibm.csm.common.iface.TopologyManagerInterface#getSiteTopologyOverview()
	 */
	@Override
	public SiteTopologyOverview getSiteTopologyOverview()throws CSMException {
		
		final String METHOD = "getSiteTopologyOverview()";
		Log.entry(this, METHOD);
		// The refresh path hands back the refreshed topology, or refreshTopology's status object
		// when no topology is available.
		// The cast holds because refreshTopology only returns SiteTopologyOverview.
		if( null == topology ){
			Log.debug(this, METHOD, "Returning refreshed topology.");
			RMCmdResult result = refreshTopology();
			return (null == topology) ? (SiteTopologyOverview)result : topology;
		}
		Log.exit(this, METHOD);
		return topology;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.csm.common.iface.TopologyManagerInterface#getSiteLSSMappings(java.lang.String, java.lang.String)
	 */
	@Override
	public  List<LSSMappingInfo>  getSiteLSSMappings(String sourceSiteName, String targetSiteName)throws CSMException {
		
		final String METHOD = "getSiteLSSMappings()";
		Log.entry(this, METHOD, "Source site "+sourceSiteName+" target site "+targetSiteName);
		// Lazy load: each call makes one refresh attempt while the mapping is null.
		if( null == siteToSiteMapping ){
			refreshTopology();
		}
		if( null == siteToSiteMapping ){
			Log.exit(this, METHOD);
			return null;
		}
		
		// The debug text is built on every call before the mappings are returned.
		Log.debug(this, METHOD, printSiteLSStoLSSMapping(sourceSiteName, targetSiteName));
		Log.exit(this, METHOD);
		return siteToSiteMapping.getLSSMappings(sourceSiteName, targetSiteName);
	}
	/**
	 * print out all site topology information for debug
	 */
	public String printSiteOverview(){
		final String METHOD = "printSiteOverview()";
		StringBuilder debugString = new StringBuilder();
		try {
		// May trigger a refresh when topology is null; a CSMException is logged and whatever text
		// was built so far is returned.
		SiteTopologyOverview overview = getSiteTopologyOverview();
		List<SiteTopologyInfo> listofTopology = overview.getSortedListOfSiteTopologyInfos();
		debugString.append("Site \tBox \tSite \tBox \tSite \tBox \t#Sessions \n");
			for( SiteTopologyInfo siteInfo : listofTopology){
				HashMap<Integer,SiteBoxInfo> siteBoxHashMap = siteInfo.getSiteBoxes();
				// Each box adds its location and system as one column pair, in HashMap iteration
				// order; the session count then ends the row.
				siteBoxHashMap.forEach( (K,V)->debugString
						.append(V.getBoxLocation()+"\t"+V.getThisBoxSystem()+"\t"));
			
				debugString.append(String.valueOf(siteInfo.getNumSessions())+"\n");
			}	
			Log.debug(this, METHOD, debugString.toString());
		} catch (CSMException e) {
			Log.exception(this, METHOD, e);
		}
		return debugString.toString();
	}
	public String printAllSiteLSStoLSSMapping(){
		return printSiteLSStoLSSMapping(null, null);
	}
	/**
	 * print out all selected lss pair mapping information for debug
	 */
	public String printSiteLSStoLSSMapping(String sourceSite, String targetSite){
		final String METHOD = "printSiteLSStoLSSMapping()";
		StringBuilder debugText = new StringBuilder();
		debugText.append("Source \tRole \tTarget \tRole \tSession \tCopyType \tCG Name \n");
		// A null mapping does not trigger a refresh here; the method returns the header followed
		// by a fixed message.
		List<LSSMappingInfo> lssmappinglist = (null == siteToSiteMapping) ? null :
				siteToSiteMapping.getLSSMappings(sourceSite, targetSite);
		if(null == lssmappinglist){
			return debugText+"no matching lss mappings!";
		}
		for( LSSMappingInfo  lssmappinginfo : lssmappinglist){
			debugText.append(
					lssmappinginfo.getSourceLSS()+" "+
					lssmappinginfo.getSrcRole()+" "+
					lssmappinginfo.getTargetLSS()+" "+
					lssmappinginfo.getTgtRole()+" "+
					lssmappinginfo.getSession()+" "+
					lssmappinginfo.getCopyType()+" "+
					lssmappinginfo.getConsitencyGrpName()+"\n");
		}
		return debugText.toString();
	}
	
}
