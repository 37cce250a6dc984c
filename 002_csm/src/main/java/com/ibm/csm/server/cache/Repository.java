/*
 * Exposes one shared instance of each repository and cache through public static fields. Each
 * instance is built by a nested holder class, and reading the holder's field while Repository
 * itself is initialized creates it.
 */
package com.ibm.csm.server.cache;

import com.ibm.csm.server.hw.xiv.cache.XIVCacheImpl;

public class Repository {
	
	private static class DriverRepoInstanceHolder {
		/**
		 * Singleton pattern
		 */
		public static final IDriverRepository INSTANCE = new DriverRepository();
	}
	
	private static class PairRepoInstanceHolder {
		/**
		 * Singleton pattern
		 */
		public static final IPairRepository INSTANCE = new PairRepository();
	}
	
	private static class XIVCacheInstanceHolder {
		/**
		 * Singleton pattern
		 */
		public static final IXIVCache INSTANCE = new XIVCacheImpl();
	}
	
	private static class ElementRepoInstanceHolder {
		/**
		 * Singleton pattern
		 */
		public static final IElementRepository INSTANCE = new ElementRepository();
	}

	private static class SiteTopologyRepositoryHolder {
		/**
		 * Singleton pattern
		 */
		public static final ISiteTopologyRepository INSTANCE = new com.ibm.csm.server.cache.SiteTopologyRepository();
	}

	public static IDriverRepository driver = DriverRepoInstanceHolder.INSTANCE;
	public static IPairRepository pair = PairRepoInstanceHolder.INSTANCE;
	public static ISiteTopologyRepository topologyRepo;
	public static IXIVCache xiv = XIVCacheInstanceHolder.INSTANCE;
	public static IElementRepository element = ElementRepoInstanceHolder.INSTANCE;

	// the topology repository is created after all other repositories are set
	static {
		// Static initializers run in textual order, so this block runs after the driver, pair, xiv
		// and element fields are set, and the topology repository is built only after they exist.
		topologyRepo = SiteTopologyRepositoryHolder.INSTANCE;
	}
	
}
