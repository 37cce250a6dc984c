package com.ibm.csm.server.session.statesmgr;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Event;
import com.ibm.csm.common.policy.SessionSiteRoleMap;
import com.ibm.csm.common.policy.UserCommand;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionSite;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.db.objects.SiteLocation;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.events.StateChangeEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class StateMgr implements SessionStateManager, StateChangeEventListener {

	private String sessionName;
	private CopyRules copyRules;
	/**
	 * Synchronized sets, so single add/remove/clear calls from different threads do not corrupt
	 * them. Iterating over them still needs a lock on the set itself.
	 */
	private Set<String> disconnectedBoxes = Collections
			.synchronizedSet(new HashSet<String>());
	private Set<String> disconnectedRolePairs = Collections
			.synchronizedSet(new HashSet<String>());

	private SessionSite[] sessionSites;


	/**
	 * Checks the conditionals set on an event against the current state of the session, so that
	 * an event is only made available when all of its conditionals are met.
	 * 
	 * @param ev
	 *            The event whose conditionals are checked.
	 * @return The event if all of its conditionals are met, otherwise null.
	 */
	private Event switchOnEvent(Event ev) {
		final String METHOD = "switchOnEvent";
		// The debug flag is read from the configuration on every call, so it can change without a
		// restart.
		boolean debug = CSMConfiguration.get("com.ibm.csm.server.session.statesmgr.StateMgr.getAvailableCommands.debug", false);
		
		if (debug) trace(this, METHOD, ev.getName() + " " + ev.getConditionalStatement());
		
		// Starts true, so an event with no conditionals at all is always returned. All
		// conditionals must hold (logical AND).
		boolean includeEvent = true;
		UserCommand.CmdConditional[] condstmt = ev.getConditionalStatement();
		for (UserCommand.CmdConditional conditionalStatement : condstmt) {
			if (debug) trace(this, METHOD, "checking conditional: " + conditionalStatement);
			switch (conditionalStatement) {
			// GC Mode Only Enabled
			case H1J3_GCONLYMODE_IS_ENABLED:
				includeEvent = isSequenceGCModeOnly("H1-J3");
				break;
			case H2J3_GCONLYMODE_IS_ENABLED:
				includeEvent = isSequenceGCModeOnly("H2-J3");
				break;
			case H3J1_GCONLYMODE_IS_ENABLED:
				includeEvent = isSequenceGCModeOnly("H3-J1");
				break;
			case H4J1_GCONLYMODE_IS_ENABLED:
				includeEvent = isSequenceGCModeOnly("H4-J1");
				break;
			case H2J1_GCONLYMODE_IS_DISABLED:
				includeEvent = !isSequenceGCModeOnly("H2-J1");
				break;
			case H1J3_GCONLYMODE_IS_DISABLED:
				includeEvent = !isSequenceGCModeOnly("H1-J3");
				break;
			case H2J3_GCONLYMODE_IS_DISABLED:
				includeEvent = !isSequenceGCModeOnly("H2-J3");
				break;
			case H3J1_GCONLYMODE_IS_DISABLED:
				includeEvent = !isSequenceGCModeOnly("H3-J1");
				break;
			case H4J1_GCONLYMODE_IS_DISABLED:
				includeEvent = !isSequenceGCModeOnly("H4-J1");
				break;

			// Role pair GC / MM modes
			case H1H2GC:
				includeEvent = isRolePairInGCMode("H1-H2");
				break;
			case H1H2MM:
				includeEvent = isRolePairInMMMode("H1-H2");
				break;
			case H1H3GC:
				includeEvent = isRolePairInGCMode("H1-H3");
				break;
			case H1H3MM:
				includeEvent = isRolePairInMMMode("H1-H3");
				break;
			case H2H3MM:
				includeEvent = isRolePairInMMMode("H2-H3");
				break;
			case H2H3GC:
				includeEvent = isRolePairInGCMode("H2-H3");
				break;
			case H3H4GC:
				includeEvent = isRolePairInGCMode("H3-H4");
				break;
			case H3H4MM:
				includeEvent = isRolePairInMMMode("H3-H4");
				break;
			case H1H4GC:
				includeEvent = isRolePairInGCMode("H1-H4");
				break;
			case H1H4MM:
				includeEvent = isRolePairInMMMode("H1-H4");
				break;
			case H1H2GC_H1H3GC:
				includeEvent = isRolePairInGCMode("H1-H2") && isRolePairInGCMode("H1-H3");
				break;
			case H1H2MM_H1H3MM:
				includeEvent = isRolePairInMMMode("H1-H2") && isRolePairInMMMode("H1-H3");
				break;
			case H1H2GC_H2H3GC:
				includeEvent = isRolePairInGCMode("H1-H2") && isRolePairInGCMode("H2-H3");
				break;
			case H1H2MM_H2H3MM:
				includeEvent = isRolePairInMMMode("H1-H2") && isRolePairInMMMode("H2-H3");
				break;
			case H1H3GC_H2H3GC:
				includeEvent = isRolePairInGCMode("H1-H3") && isRolePairInGCMode("H2-H3");
				break;
			case H1H3MM_H2H3MM:
				includeEvent = isRolePairInMMMode("H1-H3") && isRolePairInMMMode("H2-H3");
				break;
			case H1H2GC_H1H3MM:
				includeEvent = isRolePairInGCMode("H1-H2") && isRolePairInMMMode("H1-H3");
				break;
			case H1H2MM_H1H3GC:
				includeEvent = isRolePairInMMMode("H1-H2") && isRolePairInGCMode("H1-H3");
				break;
			case H1H2GC_H2H3MM:
				includeEvent = isRolePairInGCMode("H1-H2") && isRolePairInMMMode("H2-H3");
				break;
			case H1H2MM_H2H3GC:
				includeEvent = isRolePairInMMMode("H1-H2") && isRolePairInGCMode("H2-H3");
				break;
			case H1H3GC_H2H3MM:
				includeEvent = isRolePairInGCMode("H1-H3") && isRolePairInMMMode("H2-H3");
				break;
			case H1H3MM_H2H3GC:
				includeEvent = isRolePairInMMMode("H1-H3") && isRolePairInGCMode("H2-H3");
				break;
			case H3H4MM_H1H3GC:
				includeEvent = isRolePairInMMMode("H3-H4") && isRolePairInGCMode("H1-H3");
				break;
			case H3H4GC_H1H3MM:
				includeEvent = isRolePairInGCMode("H3-H4") && isRolePairInMMMode("H1-H3");
				break;
			case H3H4GC_H1H3GC:
				includeEvent = isRolePairInGCMode("H3-H4") && isRolePairInGCMode("H1-H3");
				break;
			case H3H4MM_H1H3MM:
				includeEvent = isRolePairInMMMode("H3-H4") && isRolePairInMMMode("H1-H3");
				break;
			case H3H4MM_H1H4GC:
				includeEvent = isRolePairInMMMode("H3-H4") && isRolePairInGCMode("H1-H4");
				break;
			case H3H4GC_H1H4GC:
				includeEvent = isRolePairInGCMode("H3-H4") && isRolePairInGCMode("H1-H4");
				break;
			case H3H4MM_H1H4MM:
				includeEvent = isRolePairInMMMode("H3-H4") && isRolePairInMMMode("H1-H4");
				break;
			case H1H4GC_H3H4MM:
				includeEvent = isRolePairInGCMode("H1-H4") && isRolePairInMMMode("H3-H4");
				break;
			case H1H4MM_H3H4GC:
				includeEvent = isRolePairInMMMode("H1-H4") && isRolePairInGCMode("H3-H4");
				break;
			case H1H4GC_H3H4GC:
				includeEvent = isRolePairInGCMode("H1-H4") && isRolePairInGCMode("H3-H4");
				break;
			case H1H4MM_H3H4MM:
				includeEvent = isRolePairInMMMode("H1-H4") && isRolePairInMMMode("H3-H4");
				break;

			// Role pair shadowing
			case H1H2_SHADOWING:
				includeEvent = isRolePairShadowing("H1-H2");
				break;
			case H1H3_SHADOWING:
				includeEvent = isRolePairShadowing("H1-H3");
				break;
			case H1I3_SHADOWING:
				includeEvent = isRolePairShadowing("H1-I3");
				break;
			case H2H3_SHADOWING:
				includeEvent = isRolePairShadowing("H2-H3");
				break;
			case H2I3_SHADOWING:
				includeEvent = isRolePairShadowing("H2-I3");
				break;
			case H3J1_SHADOWING:
				includeEvent = isRolePairShadowing("H3-J1");
				break;
			case H4J1_SHADOWING:
				includeEvent = isRolePairShadowing("H4-J1");
				break;
			case H3H4_SHADOWING:
				includeEvent = isRolePairShadowing("H3-H4");
				break;
			case H1H4_SHADOWING:
				includeEvent = isRolePairShadowing("H1-H4");
				break;
			case H1H2_SHADOWING_GC:
				includeEvent = isRolePairShadowing("H1-H2") && isRolePairInGCMode("H1-H2");
				break;
			case H1H3_SHADOWING_GC:
				includeEvent = isRolePairShadowing("H1-H3") && isRolePairInGCMode("H1-H3");
				break;
			case H2H3_SHADOWING_GC:
				includeEvent = isRolePairShadowing("H2-H3") && isRolePairInGCMode("H2-H3");
				break;
			case H1H2_SHADOWING_MM:
				includeEvent = isRolePairShadowing("H1-H2") && isRolePairInMMMode("H1-H2");
				break;
			case H1H3_SHADOWING_MM:
				includeEvent = isRolePairShadowing("H1-H3") && isRolePairInMMMode("H1-H3");
				break;
			case H2H3_SHADOWING_MM:
				includeEvent = isRolePairShadowing("H2-H3") && isRolePairInMMMode("H2-H3");
				break;
			case H1H4_SHADOWING_MM:
				includeEvent = isRolePairShadowing("H1-H4") && isRolePairInMMMode("H1-H4");
				break;
			case H1H2_NOT_SHADOWING:
				includeEvent = isRolePairNotShadowing("H1-H2");
				break;
			case H1H3_NOT_SHADOWING:
				includeEvent = isRolePairNotShadowing("H1-H3");
				break;
			case H1I3_NOT_SHADOWING:
				includeEvent = isRolePairNotShadowing("H1-I3");
				break;
			case H2H3_NOT_SHADOWING:
				includeEvent = isRolePairNotShadowing("H2-H3");
				break;
			case H2I3_NOT_SHADOWING:
				includeEvent = isRolePairNotShadowing("H2-I3");
				break;
			case H3J1_NOT_SHADOWING:
				includeEvent = isRolePairNotShadowing("H3-J1");
				break;
			case H4J1_NOT_SHADOWING:
				includeEvent = isRolePairNotShadowing("H4-J1");
				break;
			case H4H1_NOT_SHADOWING:
				includeEvent = isRolePairNotShadowing("H1-H4");
				break;
			case H1H4_NOT_SHADOWING:
				includeEvent = isRolePairNotShadowing("H1-H4");
				break;
			case H3H4_NOT_SHADOWING:
				includeEvent = isRolePairNotShadowing("H3-H4");
				break;

			case SESS_START_ROLE_H1:
				includeEvent = "H1".equals(getCopyRules().getStartingProductionRole());
				break;
			case SESS_START_ROLE_H2:
				includeEvent = "H2".equals(getCopyRules().getStartingProductionRole());
				break;
			case SESS_START_ROLE_H3:
				includeEvent = "H3".equals(getCopyRules().getStartingProductionRole());
				break;
			case SESS_START_ROLE_H4:
				includeEvent = "H4".equals(getCopyRules().getStartingProductionRole());
				break;

			// GM Leg Suspend Status
			case H1J3_GM_LEG_SUSPENDED:
				includeEvent = isSequenceGMLegSuspended("H1-J3");
				break;
			case H2J3_GM_LEG_SUSPENDED:
				includeEvent = isSequenceGMLegSuspended("H2-J3");
				break;
			case H3J1_GM_LEG_SUSPENDED:
				includeEvent = isSequenceGMLegSuspended("H3-J1");
				break;
			case H4J1_GM_LEG_SUSPENDED:
				includeEvent = isSequenceGMLegSuspended("H4-J1");
				break;
			case H1J3_GM_LEG_NOT_SUSPENDED:
				includeEvent = !isSequenceGMLegSuspended("H1-J3");
				break;
			case H2J3_GM_LEG_NOT_SUSPENDED:
				includeEvent = !isSequenceGMLegSuspended("H2-J3");
				break;
			case H3J1_GM_LEG_NOT_SUSPENDED:
				includeEvent = !isSequenceGMLegSuspended("H3-J1");
				break;
			case H4J1_GM_LEG_NOT_SUSPENDED:
				includeEvent = !isSequenceGMLegSuspended("H4-J1");
				break;

			case FIRSTPASSPOLLERNOTRUNNING:
				includeEvent = !isFirstPassPollerRunning();
				break;

				// Starting Role Last Known
			case LAST_SESS_START_ROLE_H1:
				includeEvent = "H1".equals(getCopyRules().getLastKnownStartRole());
				break;
			case LAST_SESS_START_ROLE_H2:
				includeEvent = "H2".equals(getCopyRules().getLastKnownStartRole());
				break;
			case LAST_SESS_START_ROLE_H3:
				includeEvent = "H3".equals(getCopyRules().getLastKnownStartRole());
				break;
				
			case AUTO_RESTART_AFTER_SWAP_ENABLED:
				includeEvent = shouldSessionAutoStartAfterSwap();
				break;
				
			case SUSPEND_TIME_H1H2_WITHIN_X_MINS:
					includeEvent = wasSuspendWithinXmins("H1-H2");
					break;
			case SUSPEND_TIME_H1H3_WITHIN_X_MINS:
				includeEvent = wasSuspendWithinXmins("H1-H3");
				break;
			case SUSPEND_TIME_H2H3_WITHIN_X_MINS:
				includeEvent = wasSuspendWithinXmins("H2-H3");
				break;
			case H3H4_DOES_NOT_EXIST:
				includeEvent = (getSequenceInfo("H3-H4")==null);
				break;
			case H3H4_EXISTS:
				includeEvent = (getSequenceInfo("H3-H4")!=null);
				break;
			// A conditional not listed above counts as unmet, so the event is withheld. A new
			// CmdConditional value needs its own case here.
			default:
				includeEvent = false;
				break;
			}
			// Stops at the first failing conditional, so the ones after it are never evaluated.
			if (!includeEvent) {
				break;
			}
		}

		if (includeEvent) {
			return ev;
		}
		else
			return null;
	}

	
	
	/**
	 * True only if the sequence has exceptions and one of its pairs has a last result keyed
	 * IWNR2052E whose base date is inside the configured window. Any exception thrown while
	 * checking is logged and counts as false.
	 */
	private boolean wasSuspendWithinXmins(String sequenceName) {
		final String METHOD = "wasSuspendWithinXmins";
		entry(this, METHOD, sequenceName);
		
		
		try 
		{
			SequenceInfo si = this.getSequenceInfo(sequenceName);
			if (si !=null)
					
			{
	
				
				if (si.getExceptionNum() > 0)
				{
		
					
					for (PairLocal p: Repository.pair.findPairsBySequence(sequenceName, sessionName))
					{
						if (p.getLastResult()!=null)
						{
								if (p.getLastResult().getMsgKey().equals("IWNR2052E")) {
									
									
				
									// The window is in seconds and defaults to 120. It is
									// multiplied by 1000 to compare with Date milliseconds. A
									// suspend 90 s ago gives 90000 < 120000, which is true.
									long timeToCheckSecs =CSMConfiguration.get(CSMConfiguration.AUTO_RESTART_AFTER_SWAP_TIME_CHECK, 120);
									
									// true only if the suspend happened less than timeToCheckSecs ago
									Date susTime = p.getLastResult().getBaseDate();
									Date currTime = new Date();
									
									trace(this, METHOD, "susTime: " + susTime.getTime() + " currTime: " + currTime.getTime()+ " difference: " + (currTime.getTime()-susTime.getTime())+ " timeToCheck: " +  (timeToCheckSecs*1000L));
									
									if (currTime.getTime() - susTime.getTime() < timeToCheckSecs*1000L)
										return true;
									
									
								}
						}
					}
					// Reached when no pair qualifies, including when the sequence has no pairs.
					return false;
					
				}
				else
					return false;
			}
			else
				return false;
		} catch (Exception e)
		{
			Log.exception(this, METHOD,e);
			return false;
		}
			
	}
	

	/**
	 * checks the CSM config file if auto start after a swap flag is enabled for restarting swaps
	 * 
	 * @return true if flag is enabled
	 */
	private boolean shouldSessionAutoStartAfterSwap() {
		return CSMConfiguration.get(CSMConfiguration.AUTO_RESTART_AFTER_SWAP, false);
	}

	/**
	 * False when no hardware types are known, or when any type is an SVC device type or XIV
	 * (case-insensitive). True only when every type is some other type.
	 */
	protected boolean doesHardwareHaveHeartbeat() {
		String[] hardwareTypes = getSessionData().getHardwareTypes();
		if (hardwareTypes == null || hardwareTypes.length == 0) {
			return false;
		}
		for (String htype : getSessionData().getHardwareTypes()) {
			if (SVCUtils.isSVCDeviceType(htype)) {
				return false;
			}
			else if ("XIV".equalsIgnoreCase(htype)) {
				return false;
			}
		}
		
		return true;
	}
	
	
	
	/**
	 * Derives sequence name from the event name.
	 * 
	 * @param event
	 * @return Sequence name
	 */
	private String getSequenceNameFromEvent(StateChangeEvent event) {
		final String METHOD = "getSequenceNameFromEvent";
		String name = event.getEventName();
		try {
			if (null != name && name.contains("-")) {
				// Keeps the two characters before and the two after the first "-". For example,
				// "Start H1-H2" has its "-" at index 8, and substring(6, 11) gives "H1-H2". If
				// fewer than two characters sit on either side, the index exception is caught. A
				// null name, or one with no "-", falls back to event.getSequenceName().
				name = name.substring(name.indexOf("-") - 2, name.indexOf("-") + 3);
			} else {
				name = null;
			}
		} catch (NumberFormatException nfe) {
			name = null;
		} catch (StringIndexOutOfBoundsException sioobe) {
			name = null;
		}
		if (null == name) {
			return event.getSequenceName();
		}
		return name;
	}

	/**
	 * @return The production role, which may carry the HyperSwap mode information after a "*"
	 */
	public String getProductionRole() {
		return getSessionData().getProductionRole();
	}

	/**
	 * @return Tells you which host name is currently active i.e. H1
	 */
	public String getActiveHostLocation() {
		String prodRole = getProductionRole();
		return splitOffHostFromMode(prodRole);
	}
	/**
	 * @param prodRole
	 * @return The part of the production role before the first "*"
	 */
	private String splitOffHostFromMode(String prodRole) {
		String value = prodRole;
		String[] prodRoleSplit = prodRole.split("\\*");
		// For "H1*[hscapable]" this gives "H1". A role of just "*" splits into an empty array,
		// because trailing empty strings are dropped. The length check then leaves the value as
		// "*" instead of indexing past the end. A null role throws.
		if (prodRoleSplit.length != 0) {
			value = prodRoleSplit[0];
		}
		return value;
	}
	
	
	/**
	 * Strips only the three bracketed HyperSwap markers and then one trailing "*". For example,
	 * "H1*[hscapable]" becomes "H1*" and then "H1". Any other text after the "*" is kept.
	 */
	protected String removeHyperswapMode(String prodRole) {
		String newProdRole = prodRole.replaceAll("(\\[hscmdavail\\])|(\\[hscapable\\])|(\\[disconnected\\])",""); 
		if (newProdRole.endsWith("*")) {
			newProdRole = newProdRole.substring(0,newProdRole.length()-1);
		}
		return newProdRole;
	}
	
	
	/**
	 * Drops the first "*" and everything after it. For example, "H2*[disconnected]" becomes "H2".
	 */
	protected String removeMode(String prodRole) {
		String newProdRole = prodRole.replaceAll("[*].*",""); 
		if (newProdRole.endsWith("*")) {
			newProdRole = newProdRole.substring(0,newProdRole.length()-1);
		}
		return newProdRole;
	}
	
	/**
	 * @return the sessionName
	 */
	public String getSessionName() {
		return sessionName;
	}

	

	/**
	 * 
	 * @return the status of the session
	 */
	@Override
	public int getStatus() 
	{
		return getSessionData().getStatus();
	}

	public String getHyperSwapStatus() {
		return getSessionData().getHyperswapStatus();
	}
	
	public void addDisconnectedBox(String box) {
		RMLog.log.entry(this, "addDisconnectedBox", box);
		disconnectedBoxes.add(box);
		
		// Find associated changed role pairs
		Collection<String> boxCollection = new ArrayList<String>();
		boxCollection.add(box);
		Collection<String> rolePairs = Repository.driver.findDriverRolePairsByBox(boxCollection, sessionName);
		for (String rp : rolePairs) {
			RMLog.log.trace(this, "addDisconnectedBox" ,rp);
		}
		// Add role pairs and update status
		disconnectedRolePairs.addAll(rolePairs);
		// Both sets are updated before the status is recomputed and the events are thrown.
		setStatus();
		throwSessionInfoEvent();
		throwSessionOverviewEvent();
		RMLog.log.exit(this, "addDisconnectedBox", box);
	}

	public void removeDisconnectedBox(String box) {
		RMLog.log.entry(this, "removeDisconnectedBox", box);
		disconnectedBoxes.remove(box);
	
		// Find associated changed role pairs
		disconnectedRolePairs.clear();
		Collection<String> rolePairs = Repository.driver.findDriverRolePairsByBox(disconnectedBoxes, sessionName);
		for (String rp : rolePairs) {
			// Traces under the "addDisconnectedBox" method name even though this is the remove
			// path.
			RMLog.log.trace(this, "addDisconnectedBox" ,rp);
		}
		// Re-add role pairs of the boxes still disconnected and update status
		disconnectedRolePairs.addAll(rolePairs);
		setStatus();
		throwSessionInfoEvent();
		throwSessionOverviewEvent();
		RMLog.log.exit(this, "removeDisconnectedBox", box);
	}

	

	/**
	 * Builds the session sites and their location information from the copy rules.
	 */
	public void buildSessionSites() {
		// Builds one SessionSite per site-to-role map in the copy rules, in the same order.
		// sessionSites is replaced as a whole at the end.
		RMLog.log.entry(this, "buildSessionSites");
		ArrayList<SessionSite> sites = new ArrayList<SessionSite>();

		// Extract the site to role map from copyrules
		SessionSiteRoleMap[] sitesAndRoles = copyRules.getSessionSites();
		for (int i=0;i<sitesAndRoles.length;i++) {
			SessionSite sessionSite = 
				new SessionSite(sitesAndRoles[i].getSiteName(),sitesAndRoles[i].getRoleNames());
			
			Hashtable<Integer, String> locHash = new Hashtable<Integer, String>();
			
			
			// Add locations to the site object
			try {

				Collection<SiteLocation> locationCollection = SessionDBCmdHandler.findLocationsForSessionSite(sessionName, sessionSite.getName());
				Iterator<SiteLocation> locations = locationCollection.iterator();
				while (locations.hasNext()) {
					SiteLocation location = locations.next();
					// Hashtable rejects null values, so a location with a null site name is logged
					// and skipped instead of failing the whole load.
					if (location.getSiteName() == null) {
						RMLog.log.error(this,"buildSessionSites", "Some how the site name was set to null");
						continue;
					}
					locHash.put(location.getSitelocationID(),location.getSiteName());
				}
				
			}
			catch (Exception e) {
				// A failed lookup is only logged. The site is still added, with whatever locations
				// were put before the failure, possibly none.
				RMLog.log.exception(this, "buildSessionSites: site " + sitesAndRoles[i].getSiteName() + " names failed to load", e);
			}
			sessionSite.setLocations(locHash);

			sites.add(sessionSite);
		}
		sessionSites = sites.toArray(new SessionSite[sites.size()]);
		RMLog.log.exit(this, "buildSessionSites");
	}
	

	public void modifySiteLocationName(String siteName, int locationID, String locationName) {
		RMLog.log.entry(this, "modifySiteLocationName","siteName:" + siteName + " locationID: "+locationID +"locationName:" + locationName);
		// Only the first site with a matching name is changed. An unknown site name changes
		// nothing. This throws if buildSessionSites has not yet run.
		for (int i=0;i<sessionSites.length;i++) {
			
			if (sessionSites[i].getName().equals(siteName)) {
				SessionSite ss = sessionSites[i];
				ss.setLocationName(locationID, locationName);
				break;
			}
			
	    }
	  
		RMLog.log.exit(this, "modifySiteLocationName");
	}

	public SessionSite[] getSessionSites() {
		return this.sessionSites;
	}
	
	
	
	/**
	 * Returns the location IDs of the first site whose roles include roleName, or null if no site
	 * lists that role.
	 */
	public Enumeration<Integer> getLocationsByRole(String roleName) {
		String[] roles;
		for (int i=0;i<sessionSites.length;i++) {
			SessionSite ss = sessionSites[i];
			roles = ss.getRoles();
			for (int j = 0; j < roles.length; j++) {
			    if (roles[j].equals(roleName)) {
			    	@SuppressWarnings("unchecked")Hashtable<Integer,String> lhash = (Hashtable<Integer, String>)ss.getLocationsMap();
			    	return lhash.keys();
			    }
			} 
		}
		return null;
	}

	/**
	 * @return The number of copy sets in the session
	 */
	public int getNumCopysets() {
		return getSessionData().getCopySetCount();
	}

	/**
	 * Returns the live synchronized set, not a copy. Callers that iterate it must synchronize on
	 * it, and changes they make affect this session.
	 */
	public Set<String> getDisconnectedBoxes() {
		return disconnectedBoxes;
	}
	
	
}
