/*
 * Finds the z/OS host connections that serve a copy session, and lists storage subsystem
 * identifiers reachable through the connected hosts. One path scores every known host by how many
 * of the session's volumes its discovery reports and caches the best hosts. The other path filters
 * hosts by the sysplex or system name option in the session's copy rules, then orders the matches.
 * Both paths and the listing methods get storage configurations through getESSConfigs, which runs
 * discovery only on connected hosts. The static cache and its single timestamp are read and
 * written only inside blocks synchronized on the cache.
 */
package com.ibm.csm.server.session.zos;

import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSSysplexOrSystemName;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ZOSDiscoveryResult;
import com.ibm.ess.api.client.zos.ZOSFDSDHeader;
import com.ibm.ess.api.client.zos.ZOSStorageSystemElement;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.LSSConfig;
import com.ibm.ess.api.config.VolumeConfig;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class ZOSConnectionFinder
{
	private static final String CLASS = "ZOSConnectionFinder";
	/**
	 * Cache lifetime in milliseconds, read from configuration with a default of 1800000, which is
	 * 30 minutes.
	 */
	private static final long MAX_EXPIRATION_TIME = CSMConfiguration.<Long>get("com.ibm.csm.server.session.zos.MAX_EXPIRATION_TIME", new Long(1800000));
	/**
	 * Composite cache key; both names must be non-null because equals and hashCode call methods on
	 * them.
	 */
	private static class SessionNameSequenceName {
		
		private final String sessionName;
		private final String sequenceName;
		

		public SessionNameSequenceName(String sessionName, String sequenceName) {
			this.sessionName = sessionName;
			this.sequenceName = sequenceName;
			
		}
		
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof SessionNameSequenceName)) return false;
			
			SessionNameSequenceName snsn = (SessionNameSequenceName)obj;
			return sessionName.equals(snsn.sessionName) && sequenceName.equals(snsn.sequenceName);
		}
		
		@Override
		public int hashCode() {
			return sessionName.hashCode() * 31 + sequenceName.hashCode();
		}
		
		@Override
		public String toString() {
			return sessionName + ":" + sequenceName;
		}
	}
	
	/**
	 * Maps a session and sequence to candidate monitors with the best-scoring host first; the
	 * lookup and the later update each run inside synchronized (cache).
	 */
	private static final Map<SessionNameSequenceName, List<IZOSConnectionMonitor>> cache = new Hashtable<SessionNameSequenceName, List<IZOSConnectionMonitor>>();
	/**
	 * One timestamp for the whole cache, so any put renews the lifetime of every entry.
	 */
	private static final AtomicLong updateTime = new AtomicLong(0);

	@Deprecated
	public static IZOSConnectionMonitor findZOSConnectionForSession(String sessionName, String sequenceName)
	{

		SessionNameSequenceName keySNSN = new SessionNameSequenceName(sessionName, sequenceName);
		synchronized (cache)
		{
			// A hit needs the whole cache to be younger than the lifetime and the key present; for
			// example, updated at t and queried at t + 1800001 falls through to a fresh scan.
			if (System.currentTimeMillis() - updateTime.get() <= MAX_EXPIRATION_TIME && cache.containsKey(keySNSN)) {
				IZOSConnectionMonitor zConn = null;
				List<IZOSConnectionMonitor> zConns = cache.get(keySNSN);
				// Takes the first connected monitor; if none is connected it keeps the first in
				// the list, so [A down, B up] gives B and [A down, B down] gives A.
				for (IZOSConnectionMonitor monitor : zConns)
				{
					if (monitor.isConnected()) {
						zConn = monitor;
						break;
					}
					if (zConn == null) zConn = monitor;
				}
				
				// The cached monitor is used only while the connection manager still holds it;
				// otherwise the entry is evicted and the scan below rebuilds it.
				if (ZOSConnectionManager.getAll().contains(zConn)) {
				RMLog.log.info("ZOSConnectionFinder", "findZOSConnectionForSession", "using cache:"+keySNSN+":"+zConn.getID());
                                return zConn;
                                }
                                else {
                                      cache.remove(keySNSN);
                                }
			}
		}
		

		// Source and target IDs of every pair in the sequence go into one set, so a volume used by
		// several pairs counts once.
		Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(sequenceName, sessionName);
		HashSet<String> uniqueVolumeIds = new HashSet<String>(pairs.size() * 2);
		for (PairLocal pair : pairs)
		{
			uniqueVolumeIds.add(pair.getSourceID());
			uniqueVolumeIds.add(pair.getTargetID());
		}
		int highestMatch = 0;
		ZOSID highestMatchingID = null;
		List<ZOSID> otherMatchingIDs = new ArrayList<ZOSID>();
		// Each host's score is the number of discovered volumes whose identification string is in
		// the set; a disconnected host discovers nothing and scores 0.
		for (ZOSID zosid : ZOSConnectionManager.getAllIds())
		{
			int numMatching = 0;
          		Collection<ESSConfig> essConfigs = getESSConfigs(zosid);
          		for (ESSConfig essConfig : essConfigs)
			{
				for (LSSConfig lssConfig : essConfig.getAllLssConfigs())
				{
					for (VolumeConfig volConfig : lssConfig.getAllVolumeConfigs())
					{
						ESSVolumeIdentification id = new ESSVolumeIdentification(essConfig.getEssName(), lssConfig.getSSID(), lssConfig.getLssNumber(), volConfig.getVolumeNumber());
						String key = id.toString();
						if (uniqueVolumeIds.contains(key)) numMatching++;
					}
				}
			}

			// A strictly higher score takes the lead and clears the tie list; equal scores are
			// appended. For scores A=3, B=5, C=5 the lead is B and the ties are [C]. Hosts scoring
			// 0 before any match land in the tie list but are cleared once a host scores higher.
			if (numMatching > highestMatch)
			{
				highestMatch = numMatching;
				highestMatchingID = zosid;
				otherMatchingIDs.clear();
			} 
			else if (numMatching == highestMatch)
			{
				otherMatchingIDs.add(zosid);
			}
		}

		// The lead is set only when some host scores above 0, so a session with no volume on any
		// host returns null.
		if (highestMatchingID == null)
		{
			RMLog.log.info("ZOSConnectionFinder", "findZOSConnectionForSession", "No Host found for key:"+keySNSN);
			return null;
		}

		IZOSConnectionMonitor zConn = ZOSConnectionManager.findConnectionByID(highestMatchingID);
		// The cached list keeps the lead first, followed by hosts tied with it, which the
		// cache-hit loop above relies on.
		List<IZOSConnectionMonitor> list = new ArrayList<IZOSConnectionMonitor>(otherMatchingIDs.size() + 1);
		list.add(zConn);
		for (ZOSID id : otherMatchingIDs) {
			list.add(ZOSConnectionManager.findConnectionByID(id));
		}
		synchronized (cache)
		{
			cache.put(keySNSN, list);
			updateTime.set(System.currentTimeMillis());
		}

		RMLog.log.info("ZOSConnectionFinder", "findZOSConnectionForSession", "added:"+keySNSN+":"+zConn.getID());
		return zConn;
	}
	
	
	/**
	 * One SSID per LSS across all connected hosts; duplicates from different hosts are kept.
	 */
	public static List<Integer> getAllConnectedLSSSSIDs() {
		final String METHOD = "getAllConnectedLSSSSIDs";
		RMLog.log.entry(CLASS, METHOD);		
		List<Integer> lssList = new ArrayList<Integer>();
		for (ZOSID zosid : ZOSConnectionManager.getAllIds()) {
			Collection<ESSConfig> essConfigs = getESSConfigs(zosid);
			for (ESSConfig essConfig : essConfigs) {
				for (LSSConfig lssConfig : essConfig.getAllLssConfigs()) {
					lssList.add(lssConfig.getSSID());
				}
			}
        }
		RMLog.log.exit(CLASS, METHOD, lssList.size());		
		return lssList;
	}
	
	/**
	 * Passes false so discovery bypasses any cached result.
	 */
	public static List<ESSVolumeIdentification> getAllConnectedESSVolIDsFirstTime() {
		return getAllConnectedESSVolIDs(false);
	}
	
	public static List<ESSVolumeIdentification> getAllConnectedESSVolIDs() {
		return getAllConnectedESSVolIDs(true);
	}
	
	/**
	 * Builds one identification per LSS with volume number 0; useCache is passed through to each
	 * host's discovery.
	 */
	public static List<ESSVolumeIdentification> getAllConnectedESSVolIDs(boolean useCache) {
		final String METHOD = "getAllConnectedLSSSSIDs";
		RMLog.log.entry(CLASS, METHOD);		
		List<ESSVolumeIdentification> essVolIDs = new ArrayList<ESSVolumeIdentification>();
		for (ZOSID zosid : ZOSConnectionManager.getAllIds()) {
			Collection<ESSConfig> essConfigs = getESSConfigs(zosid, useCache);
			for (ESSConfig essConfig : essConfigs) {
				for (LSSConfig lssConfig : essConfig.getAllLssConfigs()) {
					essVolIDs.add(new ESSVolumeIdentification(essConfig.getEssName(), lssConfig.getSSID(), lssConfig.getLssNumber(), 0));
				}
			}
        }
		RMLog.log.exit(CLASS, METHOD, essVolIDs.size());		
		return essVolIDs;
	}
	
	public static String[] getAllConnectedESSVolIDsAsStringArr() {
		final String METHOD = "getAllConnectedESSVolIDsAsStringArr";
		int MAX_LSSS = 255;
		RMLog.log.entry(CLASS, METHOD);		
		// The array has at least 255 slots. Slots beyond those written stay null.
		String[] essVolIDs = new String[MAX_LSSS];
		int i = 0;
		for (ZOSID zosid : ZOSConnectionManager.getAllIds()) {
			Collection<ESSConfig> essConfigs = getESSConfigs(zosid);
			for (ESSConfig essConfig : essConfigs) {
				for (LSSConfig lssConfig : essConfig.getAllLssConfigs()) {
					// Grows the array by another 255 slots when full; the 256th LSS, at i = 255,
					// grows it to 510.
					if (i == essVolIDs.length) essVolIDs = Arrays.copyOf(essVolIDs, i + MAX_LSSS);
					essVolIDs[i] = new ESSVolumeIdentification(essConfig.getEssName(), lssConfig.getSSID(), lssConfig.getLssNumber(), 0).toString();
					i++;
				}
			}
        }
		// The logged value is the array length, which can exceed the number of filled slots.
		RMLog.log.exit(CLASS, METHOD, essVolIDs.length);		
		return essVolIDs;
	}
	
	/**
	 * Returns the head of the ordered list, so a connected native connection is preferred; null
	 * when nothing matches.
	 */
	public static IZOSConnectionMonitor findZOSConnectionForSessionBySysplex(String sessionName, StateMgr stateMgr, String sequenceName)
	{
		Collection<IZOSConnectionMonitor> monitors = findConnectionsForSessionBySysplex(sessionName, stateMgr, sequenceName);
		if (monitors != null && !monitors.isEmpty()) {
			return monitors.iterator().next();
			}
		return null;
	}
	
	/**
	 * Returns the monitors whose host matches the session's sysplex or system option, ordered
	 * connected and native first. Without a state manager or a valid option it returns an empty
	 * list.
	 */
	public static Collection<IZOSConnectionMonitor> findConnectionsForSessionBySysplex(String sessionName, StateMgr stateMgr, String sequenceName)
	{
		final String METHOD = "findConnectionsForSessionBySysplex";
		final String CLASS = "ZOSConnectionFinder";
		if (stateMgr == null)
		{
			return new ArrayList<IZOSConnectionMonitor>();
		}
		CopyRules rules = stateMgr.getCopyRules();
		// The session-wide option key is tried first, then the key suffixed with the sequence
		// name.
		Options opt = rules.getOptions().get("ZOSSysplexOrSystemName");
		if (opt == null)
		{
			opt = rules.getOptions().get("ZOSSysplexOrSystemName" + sequenceName);
		}
		if (opt == null || !(opt instanceof ZOSSysplexOrSystemName))
		{
			return new ArrayList<IZOSConnectionMonitor>();
		}

		ZOSSysplexOrSystemName option = (ZOSSysplexOrSystemName) opt;
		boolean isSysplex = option.isSysplex();
		boolean isSystem = option.isSystem();
		String sysplex = option.getSysplexName();
		String system = option.getSystemName();

		List<IZOSConnectionMonitor> monitors = new ArrayList<IZOSConnectionMonitor>();
		Collection<IZOSConnectionMonitor> allMonitors = ZOSConnectionManager.getAll();
		RMLog.log.info(CLASS, METHOD, "isSystem:" + isSystem + ", isSysplex:" + isSysplex + ", System:" + system +
					   ", Sysplex:" + sysplex);
		// Sysplex mode compares the option's sysplex name with the alias manager's identifier for
		// the monitor's address, falling back to the monitor's own sysplex name when no identifier
		// exists.
		if (isSysplex)
		{
			for (IZOSConnectionMonitor monitor : allMonitors)
			{
				
	InetSocketAddress address = getAddressForMonitor(monitor);
				if (address != null) 
				{
					ZOSHostIdentifier hostIdentifier = ZOSConnectionAliasManager.getZOSHostIdentifierFromSystemNameAndSysplexName(address); 
					if (hostIdentifier != null) 
					{
						RMLog.log.info(CLASS, METHOD, "[monitor sysplex:" + hostIdentifier.getSysplexName() + ", System:" + hostIdentifier.getSystemName() + ", isSysplex:" + hostIdentifier.isSysplex() + "]");
						// stringCompare treats null and empty as equal, so an option with no
						// sysplex name matches hosts whose sysplex name is unknown.
						if (stringCompare(sysplex, hostIdentifier.getSysplexName()))
						{
							monitors.add(monitor);
						}
					} 
					else 
					{
						if (stringCompare(sysplex, monitor.getSysplexName()))
						{
							monitors.add(monitor);
						}
					}
				}
				else
				{
					RMLog.log.warning(CLASS, METHOD, "No Address found for:" + monitor);	
				}
				
				
			}
			
		}
		else if (isSystem)
		{
			// System mode matches on system name but excludes any host marked as a sysplex,
			// whether that flag comes from the alias identifier or the monitor.
			for (IZOSConnectionMonitor monitor : allMonitors)
			{
				RMLog.log.info(CLASS, METHOD, "checking monitor " + monitor.getSysplexName() + monitor.getSystemName() + " for session " + sessionName + ".  isSysplex for monitor is set to " + monitor.isSysplex() );
				InetSocketAddress address = getAddressForMonitor(monitor);
				if (address != null) 
				{
					ZOSHostIdentifier hostIdentifier = ZOSConnectionAliasManager.getZOSHostIdentifierFromSystemNameAndSysplexName(address); 
					if (hostIdentifier != null) 
					{
						RMLog.log.info(CLASS, METHOD, "hostIdentifier is not null.  isSysplex is set to: " + hostIdentifier.isSysplex() );
						if (!hostIdentifier.isSysplex())
						{
							RMLog.log.info(CLASS, METHOD, "[monitor sysplex:" + hostIdentifier.getSysplexName() + ", System:" + hostIdentifier.getSystemName() + "]");
							if (stringCompare(system , hostIdentifier.getSystemName()))
							{
								monitors.add(monitor);
							}
						}
					} 
					else 
					{
						if (stringCompare(system, monitor.getSystemName()) && !monitor.isSysplex())
						{
							monitors.add(monitor);
						}
					}
				}
				else
				{
					RMLog.log.warning(CLASS, METHOD, "No Address found for:" + monitor);	
				}
			}
		}
		else
		{
			// With neither mode set, all monitors are returned only when they all resolve to one
			// host; the manager's collection is returned unsorted.
			if (isOnlyOneID(allMonitors))
			{
				RMLog.log.info(CLASS, METHOD, "Only one z/OS Connection, so using it");
				return allMonitors;
			}
			else
			{
				return new ArrayList<IZOSConnectionMonitor>();
			}
		}
		
		// When no monitor matched but only one host is known and its system name is empty, every
		// monitor is returned unsorted.
		if (monitors.isEmpty() && isOnlyOneID(allMonitors))
		{
			IZOSConnectionMonitor monitor = allMonitors.iterator().next(); 	
			
			InetSocketAddress address = monitor.getAddress();
			ZOSHostIdentifier hostIdentifier = ZOSConnectionAliasManager.getZOSHostIdentifierFromSystemNameAndSysplexName(address); 
			String monSystemName;
			if (hostIdentifier != null) {
			    monSystemName = (hostIdentifier.getSystemName() == null ? "" : hostIdentifier.getSystemName());
			}
			else {
			    monSystemName = (monitor.getSystemName() == null ? "" : monitor.getSystemName());
			}
			
			if (monSystemName.isEmpty())
			{
				RMLog.log.info(CLASS, METHOD, "Only one z/OS Connection and system name is unknown, so using it");
				return allMonitors;
				
			}
		}
		
		// Connected and native connections are ordered first
		final Map<IZOSConnectionMonitor, Integer> sortValues = new HashMap<IZOSConnectionMonitor, Integer>();
		for (IZOSConnectionMonitor monitor : monitors)
		{
			int sortValue = 0;
			if (monitor.isConnected())
			{
				sortValue |= 0x02;
			}
			if (monitor.getID().isNative())
			{
				sortValue |= 0x01;
			}

			sortValues.put(monitor, sortValue);
		}
		// Ascending sort on those values, then reversed to descending; A connected non-native (2)
		// precedes B disconnected native (1). Because the sort is stable, the reverse also flips
		// the order of equal-valued monitors.
		Collections.sort(monitors, new Comparator<IZOSConnectionMonitor>() {
			public int compare(IZOSConnectionMonitor monn1, IZOSConnectionMonitor monn2) {
				if ( (monn1 == null) && (monn2 == null) ) return 0;
				if (monn1 == null) return -1;
				if (monn2 == null) return 1;
				Integer value1 = sortValues.get(monn1);
				Integer value2 = sortValues.get(monn2);
				if ( (value1 == null) && (value2 == null) ) return 0;
				if (value1 == null) return -1;
				if (value2 == null) return 1;
				return value1.compareTo(value2);
			}
		});

		Collections.reverse(monitors);
		return monitors;
	}
	private static InetSocketAddress getAddressForMonitor(IZOSConnectionMonitor monitor)
	{
		return monitor.getAddress();
	}
	/**
	 * True when all monitors share the first monitor's sysplex name and, where that name is empty,
	 * also share its system name; a single monitor gives true and an empty collection gives false.
	 * Names come from the alias identifier when one exists, else from the monitor, with null read
	 * as empty.
	 */
	public static boolean isOnlyOneID(Collection<IZOSConnectionMonitor> allMonitors)
	{
		if (allMonitors.isEmpty())
		{
			return false;	
		}

		Iterator<IZOSConnectionMonitor> itr = allMonitors.iterator();
		IZOSConnectionMonitor first = itr.next();
		
		InetSocketAddress address = first.getAddress();
		ZOSHostIdentifier hostIdentifier = ZOSConnectionAliasManager.getZOSHostIdentifierFromSystemNameAndSysplexName(address);
		String firstSystemName;
		String firstSysplexName; 
		if (hostIdentifier != null) {
			firstSystemName = hostIdentifier.getSystemName() == null ? "" : hostIdentifier.getSystemName(); 
			firstSysplexName = hostIdentifier.getSysplexName() == null ? "" : hostIdentifier.getSysplexName();
		}
		else {
			firstSystemName = first.getSystemName() == null ? "" : first.getSystemName();
			firstSysplexName = first.getSysplexName() == null ? "" : first.getSysplexName();
					
		}
		
		
		while (itr.hasNext())
		{
			IZOSConnectionMonitor monitor = itr.next();
			
			address = monitor.getAddress();
			hostIdentifier = ZOSConnectionAliasManager.getZOSHostIdentifierFromSystemNameAndSysplexName(address);
			String monSystemName; 
			String monSysplexName;
			if (hostIdentifier != null)
			{
				monSystemName = (hostIdentifier.getSystemName() == null ? "" : hostIdentifier.getSystemName());
				monSysplexName = (hostIdentifier.getSysplexName() == null ? "" : hostIdentifier.getSysplexName());
			}
			else 
			{
				monSystemName = (monitor.getSystemName() == null ? "" : monitor.getSystemName());
				monSysplexName = (monitor.getSysplexName() == null ? "" : monitor.getSysplexName());
			}
			
			// This branch runs only when this monitor's sysplex name is empty; if the first's is
			// empty too, system names must also agree.
			if (null != monSysplexName && "".equals(monSysplexName))
			{
				if ( stringCompare(monSysplexName, firstSysplexName) )
				{
					if (!stringCompare(monSystemName, firstSystemName))
					{
						return false;
					}
				}
			}
			
			// Any sysplex name mismatch, including empty against non-empty, means more than one
			// host.
			if ( !stringCompare(monSysplexName, firstSysplexName) )
			{
				return false;
			}
		}
		
		return true;
	}
	
	
	private static Collection<ESSConfig> getESSConfigs(ZOSID zosid) {
	    return getESSConfigs(zosid, true);
	}
	
	/**
	 * A disconnected host yields an empty list without logging; a failed discovery or one with no
	 * headers is logged as an error and also yields an empty list.
	 */
	private static Collection<ESSConfig> getESSConfigs(ZOSID zosid, boolean useCache) {
		final String METHOD = "getESSConfigs";
        ZOSDiscoveryResult result = doDiscover(zosid, useCache);
		if (null == result) {
			return new ArrayList<ESSConfig>();
		}
		if (!result.isSuccessful() || result.getHeaders() == null || result.getHeaders().length == 0) {
			RMLog.log.error(CLASS, METHOD, "discovery failed for " + zosid + " :" + result.toString());
			return new ArrayList<ESSConfig>();
		}
		
		ArrayList<ESSConfig> configs = new ArrayList<ESSConfig>();
		for (ZOSFDSDHeader header : result.getHeaders()) {
			for (ZOSStorageSystemElement element : header.getStorageSystemElements()) {
				// An element that cannot be decoded is logged and skipped, and the remaining
				// elements are still converted.
				try {
					configs.add(header.getESSConfigNoWWNN(element));
				} catch (UnsupportedEncodingException e) {
					RMLog.log.error(CLASS, METHOD, zosid + ":" + e.toString());
				}
			}
		}
		
		return configs;
	}
	
	/**
	 * Returns null for a disconnected host, which getESSConfigs reads as no configurations;
	 * otherwise useCache is passed through to the host's discovery helper.
	 */
	private static ZOSDiscoveryResult doDiscover(ZOSID zosid, boolean useCache) {
		IZOSConnectionMonitor wrapper = ZOSConnectionManager.findConnectionByID(zosid);
		if (!wrapper.isConnected())
		{
			return null;
		}
		return wrapper.getZOSDiscoveryHelper().discover(useCache);
	}
    
    /**
     * Case-sensitive equality in which null and the empty string count as equal.
     */
    private static boolean stringCompare(String str1, String str2) {
	if (str1 == null) str1 = "";
	if (str2 == null) str2 = "";
	return str1.equals(str2);
	}
}
