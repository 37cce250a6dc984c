package com.ibm.csm.server.cache;

import com.ibm.csm.common.topology.SiteToSiteMappingInfo;
import com.ibm.csm.common.topology.SiteTopologyOverview;
import com.ibm.csm.server.session.polling.AutoBackupMonitor;

/**
 * The shared instance is Repository.topologyRepo, assigned in Repository's static block after the
 * driver, pair, xiv and element repositories. Its constructor therefore runs only once those
 * exist.
 */
public interface ISiteTopologyRepository {
	
	/**
	 * Initialize the cache by clearing out everything
	 */
	void initialize();
	
	/**
	 * Means the repository has been initialized and is ready for use
	 */
	boolean isInitilized();
	
	/**
	 * Clears all of the elements from the cache
	 */
	void shutdown();
	
	/**
	 * Retrives the cached SiteTopologyOverview
	 * @return SiteTopologyOverview
	 */
	SiteTopologyOverview getCachedSiteTopology();

	/**
	 * Retrieves the site-to-site mapping info
	 *
	 */
	SiteToSiteMappingInfo getCachedSiteToSiteMappingInfo();

	/**
	 * @return TRUE means that a refresh is required AND the flag is flipped
	 */
	boolean toggleIfTopologyRefreshisNeeded();
	
	/**
	 * Signal that the topology needs to be refreshed
	 * 
	 * @param eventType
	 */
	void topologyRefreshIsNeeded(AutoBackupMonitor.BackupOrRefreshEvent eventType);
}
