package com.ibm.csm.server.session;

import com.ibm.csm.common.Pair;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.options.MMHyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SequenceAction;
import com.ibm.csm.common.policy.rules.MGMPracticeOneSiteRules;
import com.ibm.csm.common.policy.rules.MGMRules;
import com.ibm.csm.common.policy.status.HyperswapMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.HSIBCmdResult;
import com.ibm.csm.common.results.query.OptionsInfo;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.driver.ESSHSIBDriver;
import com.ibm.csm.server.session.driver.ESSMMDriver;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.client.hyperswap.HSIBCommandResult;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ZOSHyperswapManager implements IZOSHyperswapManager, InternalEventListener, CSMComponent, IZOSEventManager {
	// Hyperswap contexts keyed by session name plus sequence name.
	// They keep track of the direction of hyperswap and prevent multiple swap events
	private final ConcurrentHashMap<String, ZOSHyperswapContext> zosHSContextes = new ConcurrentHashMap<>();
	/**
	 * A null lookup means no handler is registered for that z/OS system ID. Callers treat this as
	 * unreachable or skip the event.
	 */
	private Map<ZOSID, ZOSHyperswapHandler> hyperswapHandlers = new Hashtable<>();


	
	/**
	 * A session in Defined state only logs a warning and still returns success. A session that is
	 * not fully prepared returns success without writing, and the changes reach the hardware once
	 * it is prepared.
	 */
	private CmdResult changeHyperswapOptions(String sessionName, String sequenceName, MMHyperswapOptions origOptions,
			MMHyperswapOptions newOptions, boolean callerHasLock, boolean freezePolicyChanged) {
		Log.info(this, "changeHyperswapOptions", "sessionName = " + sessionName + "sequenceName" + sequenceName
				+ ", freezePolicyChanged = " + freezePolicyChanged);
		StateMgr statemgr = getSessionMgr().getSessionStateMgr(sessionName);
		if (!statemgr.getState().equals("Defined")) {
			ZOSID zosid = getZOSHSContext(sessionName, sequenceName).getZOSID();
			if (!statemgr.isRolePairAllPrepared(sequenceName)) {
				// In nonprepared states, setOptions call just updates DB with changes and writes configuration to DS8K when session is prepared
				return new HSIBCmdResult("IWNR1228I", new String[] { sessionName });
			} else if (isHsibEnabled(sessionName, sequenceName)) {
				ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(zosid);
				if (hyperswapHandler == null) {
					// Session {0} owned by z/OS System ID {1} is not reachable on the CSM server. Contact the CSM Support Team for assistance.
					return new HSIBCmdResult("IWNR5425E", new String[] { sessionName, Integer.toString(100), "0" });
				}
				ArrayList<SequenceInfo> seqsToLoad = findSequencesToLoad(sessionName, sequenceName);
				boolean shouldConfigDataLoadFailedParitionOut = CSMConfiguration.get(CSMConfiguration.OVERRIDE_CONFIG_DATA_LOAD_FAILED_OPTION, false);
				// A null origOptions always forces a configuration sync. Both byte forms use the
				// same override flag, so the comparison stays consistent.
				if (origOptions == null || origOptions.getOptionsInByteForm(shouldConfigDataLoadFailedParitionOut) != newOptions.getOptionsInByteForm(shouldConfigDataLoadFailedParitionOut) || freezePolicyChanged) {
					// They aren't the same so write changes to the server
					sendSessionConfigurationSync(sessionName, sequenceName, hyperswapHandler.getDefaultTimeout(), false, callerHasLock, seqsToLoad); // No need to acquire or free a lock as setOptions control level does this
				} else {
					Log.info(this, "changeHyperswapOptions", "bytes didn't change: new: " + newOptions.getOptionsInByteForm(shouldConfigDataLoadFailedParitionOut) + ", orig: " + origOptions.getOptionsInByteForm(shouldConfigDataLoadFailedParitionOut));
				}
				// If hyperswap enabled status has changed, we need to run the command.
				if (origOptions == null || origOptions.isHyperswapEnabled() != newOptions.isHyperswapEnabled()) {
					if (newOptions.isHyperswapEnabled()) {
						HSIBCommandResult res = hyperswapHandler.sendEnableHSIBSync(sessionName, hyperswapHandler.getDefaultTimeout(), callerHasLock, sequenceName); // No need to acquire or free a lock as setOptions control level does this
						if (res.getReturnCode() != 0) {
							return buildHSIBCmdFailedResult(sessionName, res);
						}
					} else {
						HSIBCommandResult res = hyperswapHandler.sendDisableHSIBSync(sessionName, hyperswapHandler.getDefaultTimeout(), callerHasLock, sequenceName); // No need to acquire or free a lock as setOptions control level does this
						if (res.getReturnCode() != 0) {
							return buildHSIBCmdFailedResult(sessionName, res);
						}
					}
				} else {
					// origOptions is never null here, because a null value takes the branch above.
					Log.info(this, "changeHyperswapOptions", "enabled didn't change: new: " + newOptions.isHyperswapEnabled() + ", orig: " + origOptions.isHyperswapEnabled());
				}
			} else if (freezePolicyChanged) {
				return new HSIBCmdResult("IWNR1228I", new String[] { sessionName });
			} else {
				// Parameter value enabled not supported for session {0}.
				return new HSIBCmdResult("IWNR1824E", new String[] { sessionName });
			}
		} else {
			Log.warning(this, "changeHyperswapOptions", "Session isn't running");
		}
		//If all succeeded, return no error
		return new HSIBCmdResult("IWNR1228I", new String[] { sessionName });
	}

	public void processEnablementEvent(String sessionName, boolean enabled, String sequenceName) {
		processEnablementEvent(sessionName, enabled, false, sequenceName);
	}

	/**
	 * Every hyperswap options entry whose enabled flag differs is updated, not only the one for
	 * sequenceName. Options are stored only if at least one entry changed.
	 */
	public void processEnablementEvent(String sessionName, boolean enabled, boolean callerHasLock, String sequenceName) {
		final String METHOD = "processEnablementEvent";
		Log.entry(this, METHOD, sessionName + "|" + sequenceName);
	
		// Reset enabled option
		OptionsInfo optionInfo = getSessionMgr().getOptions(sessionName);
		Options options[] = optionInfo.getOptions();
		boolean changed = false;
		for (int i = 0; i < options.length; i++) {
			if (options[i] instanceof MMHyperswapOptions) {
				MMHyperswapOptions hyperswapOptions = (MMHyperswapOptions) options[i];
				if (hyperswapOptions.isHyperswapEnabled() != enabled) {
					Log.info(this, METHOD, "Enablement changed to " + enabled + " for session " + sessionName + " and sequence " + options[i].getSequenceName());
					// The current values of all the other flags are passed back, so only the
					// enabled flag changes.
					hyperswapOptions.setHSIBOptions(enabled, hyperswapOptions.isConfigurationDataLoad(), hyperswapOptions.isPlannedSwap(), hyperswapOptions.isUnplannedSwap(),  hyperswapOptions.isResetInUseSecondaries(), hyperswapOptions.isUnboxSecondaries());
					changed = true;
				}
			}
		}
	
		if (changed) {
			getSessionMgr().setOptionsAndDescription(sessionName, null, options, callerHasLock);
		}
	}

	public void processSwapEvent(String sessionName, String sequenceName) {
		// This overload treats the swap as expected, so the GM pair query never runs for events
		// that come in through it.
		processSwapEvent(sessionName, false, sequenceName, true);
	}

	/**
	 * Locks are released in the finally block of each sequence, so one failing sequence cannot
	 * block the rest or leave a session locked.
	 */
	public void processSwapEvent(String sessionName, boolean callerHasLock, String sequenceName, boolean expected) {
		final String METHOD = "processSwapEvent";
		// The optional 120000 ms (two minute) delay runs before the standby check. An interrupt
		// ends the sleep early, and the swap is still processed.
		if (CSMConfiguration.get("com.ibm.csm.server.session.ZOSHyperswapManager.sleepOnHSEvent", false)) { // Optional delay before the swap is processed
			try {
				Log.debug(this, METHOD, "Sleeping to delay HyperSwap");
				Thread.sleep(120000);
				Log.debug(this, METHOD, "Sleeping done");
			} catch (InterruptedException ie) {
				//restore thread's interrupted flag
				Thread.currentThread().interrupt();
				Log.exception(this, METHOD, ie);
			}
		}
		Log.info(this, METHOD, "entry with sessionName = " + sessionName + ", sequenceName = " + sequenceName + ", expected = " + expected);
		if (!getHaMgr().isActive()) {
			Log.info(this, METHOD, "Standby Server");
			return;
		}
		ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);
		ZOSHyperswapHandler hyperswapHandler = hyperswapHandlers.get(context.getZOSID());
		if (hyperswapHandler == null) {
			Log.warning(this, METHOD, "HyperswapHandler is null");
			return;
		}
		// Only one swap event is processed per handler
		if (! hyperswapHandler.getSwapStartedProcessing().compareAndSet(false, true)){
			Log.warning(this, METHOD, "Swap already started processing");
			return;
		}
		try {
			hyperswapHandler.setSwapping(true);
		
			SessionMgr sessionMgr = getSessionMgr();
			Log.trace(this, METHOD, "process swap on all loaded sequences");
			ArrayList<SequenceInfo> seqsToProcess = findAllLoadedSequences(sessionName, sequenceName);
			for (SequenceInfo seqToProcess : seqsToProcess) {
				boolean lockheld = false;
				try {
					// If the caller holds the lock of this session, no further lock is needed
					if (!callerHasLock || !sessionName.equals(seqToProcess.getSessionName())) {
						Log.trace(this, METHOD, "Obtaining lock");
						sessionMgr.getSessionStateMgr(seqToProcess.getSessionName()).getSessionLock().lockSession();
						lockheld = true;
					}
					boolean setIsHWCG = setIsHWCG(seqToProcess.getSessionName(), seqToProcess.getSequenceName());
					Log.trace(this, METHOD, "setIsHWCG : " + setIsHWCG);
					// Setting the valid flag and the direction under the same lock keeps readers
					// from seeing one without the other.
					synchronized (context.getDirectionLock()) {
						// On a swap we need to make sure the correct direction is used while processing the event
						context.setCachedHyperSwapDirectionValid(true);
						// The cached direction is the opposite of the stored one, e.g. stored true
						// gives cached false. The context belongs to the sequence that raised the
						// event and is reused for every loaded sequence in this loop.
						context.setCachedHyperswapDirection(!getHyperswapDirectionFromDB(seqToProcess.getSessionName(), seqToProcess.getSequenceName())); // We swapped from the direction in the database get whatever is opposite
					}
	
					// Clear degraded state on all HS sequences
					String xdSequence = getXdSequence(seqToProcess.getSessionName(), seqToProcess.getSequenceName());
					if (xdSequence != null) {
						sessionMgr.getSessionStateMgr(seqToProcess.getSessionName()).removeStatusMessage(new HyperswapMessage(xdSequence + "HS_DEGRADED", "IWNR5446W"));
					}
	
					// Only for unexpected swaps
					if (isAvoidFullCopySupportEnabled() && hyperswapHandler.isSupportsAvoidFullCopy() && isMGMType(seqToProcess.getSessionName()) && !expected) {
						Log.trace(this, METHOD, "Querying GM Pairs");
						// The negated direction picks the other leg. A cached direction of true
						// queries "H1-H3" (or "H1-I3"), and false queries "H2-H3" (or "H2-I3").
						queryH2H3Pairs(seqToProcess.getSessionName(), !context.isHyperswapDirection());
					}
	
					Log.trace(this, METHOD, "processing drivers for session: " + seqToProcess.getSessionName());
					Collection<DriverLocal> drivers = Repository.driver.findDriverLocalsBySession(seqToProcess.getSessionName());
					Iterator<DriverLocal> itr = drivers.iterator();
					Log.trace(this, METHOD, "num drivers to process: " + drivers.size());
					if (!setIsHWCG) {
						// For a basic HS session the production role follows the new direction
						String productionRole;
						// A direction of true makes H1 the production role, and false makes H2.
						if (context.isHyperswapDirection()) {
							productionRole = "H1";
						} else {
							productionRole = "H2";
						}
						Log.trace(this, METHOD, "set production role to " + productionRole);
						sessionMgr.getSessionStateMgr(seqToProcess.getSessionName()).changeProductionRole(productionRole, "Hyperswap swap event");
					}
	
					Date cmdTime = new Date();
					String timestamp = RMUtil.getFormattedDate(cmdTime);
					StateMgr stateMgr = sessionMgr.getSessionStateMgr(seqToProcess.getSessionName());
					// Sequences that use the old source role need their soft fence reset
					String oldSourceRole = context.isHyperswapDirection() ? seqToProcess.getSequenceName().split("-")[1] : seqToProcess.getSequenceName().split("-")[0];
					while (itr.hasNext()) {
						DriverLocal driver = itr.next();
						if (driver.getCgInfo() instanceof ESSHSIBDriver) {
							ESSHSIBDriver hsibDriver = (ESSHSIBDriver) driver.getCgInfo();
							// Update driver and pairinfo records
							hsibDriver.processHyperswapEvent(context.isHyperswapDirection(), cmdTime, timestamp);
						} else if (driver.getCgInfo() instanceof ESSMMDriver) {
							try {
								Sequence seq = stateMgr.getCopyRules().getSequence(driver.getSequenceName());
								ESSMMDriver mmDriver = (ESSMMDriver) driver.getCgInfo();
								// Only drivers of the swapped sequence get the event. For other
								// sequences, multi-target rules reset the soft fence when the
								// sequence uses the old source role, and other hyperswapable
								// sequences get their pairs updated.
								if (seq.isHyperswapable() && seq.getName().equals(seqToProcess.getSequenceName())) {
									mmDriver.processHyperswapEvent(context.isHyperswapDirection(), cmdTime, timestamp); // Update driver and pairinfo records
								} else {
									if (stateMgr.isMultiTargetRules() && driver.getSequenceName().contains(oldSourceRole)) {
										mmDriver.setNeedsToResetSoftFence();
									}
									if (seq.isHyperswapable()) {
										Repository.pair.updateAllPairsInCGByDriver(seqToProcess.getSessionName(), driver.getDriverName(), driver.getSequenceName(), false);
									}
								}
							} catch (Exception e) {
								Log.exception(this, "exception determining if the sequence is hyperswapable", e);
							}
	
						}
					}
					Log.trace(this, METHOD, "set IOSLoadState to not loaded");
					StateMgr sm = StateMgr.getStateMgr(seqToProcess.getSessionName());
					sm.setIOSStateForSequence(seqToProcess.getSequenceName(), SequenceInfo.IOSLoadState.HS_Not_Loaded);
					// Reset the remaining HS sequences to not loaded
					for (String sequence : findHSSequences(sm)) {
						if (!sequence.equals(seqToProcess.getSequenceName())) {
							// Other HS sequences are changed through compare-and-set rather than
							// set directly, so their current state decides whether they are reset.
							sm.compareAndSetIOSStateForSequence(sequence, SequenceInfo.IOSLoadState.HS_Not_Loaded, SequenceInfo.IOSLoadState.HS_Cmd_Available, SequenceInfo.IOSLoadState.HS_Capable, SequenceInfo.IOSLoadState.HS_Disabled, SequenceInfo.IOSLoadState.HS_Load_Issued);
						}
					}
	
					// A basic HS session is marked Target Available, then sequence action 1 runs.
					// An HWCG sequence of another session gets a state change event instead.
					if (!setIsHWCG) {
						Log.trace(this, METHOD, "Set Basic HS session to Target Available");
						// This is the basic HS Session so we mark it as hyper swapped
						sessionMgr.getSessionStateMgr(seqToProcess.getSessionName()).changeSessionStateAndUpdateInfo("Target Available", "Hyperswap swap event");
	
						SequenceAction seqAction = new SequenceAction(seqToProcess.getSequenceName(), 1);
						StateMgr stm = sessionMgr.getSessionStateMgr(seqToProcess.getSessionName());
						stm.runSequenceAction(seqAction.getSequenceName(), seqAction);
					} else if (!sessionName.equals(seqToProcess.getSessionName())){
						Log.trace(this, METHOD, "session " + seqToProcess.getSessionName() + " and sequence " + seqToProcess.getSequenceName()
								+ " is not the sequence we originally were processing the event on so throw a process hyperswap event");
						sm.processEvent(getHyperSwapStateChangeEvent(stateMgr, seqToProcess.getSequenceName()));
					}
				} catch (Exception e) {
					Log.exception(this, "processSwapEvent: operation received fatal error", e);
					// Just keep going for the next sequence
				} finally {
					if (lockheld) {
						lockheld = false;
						getSessionMgr().getSessionStateMgr(seqToProcess.getSessionName()).getSessionLock().unlockSession();
					}
				}
			}
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
		} finally {
			// The swapping flag is cleared even after exceptions. The completion message below is
			// logged even if some sequences failed.
			hyperswapHandler.setSwapping(false);
		}
		Log.message(this, "processSwapEvent", new HSIBCmdResult("IWNR5404I", new String[] { sessionName }));
		Log.exit(this, "processSwapEvent", "exit with sessionName = " + sessionName);
	
	}

	/**
	 * @param sessionName
	 * @param direction
	 */
	private void queryH2H3Pairs(String sessionName, boolean direction) {
		final String METHOD = "queryH2H3Pairs";
		// Copy rules other than the two MGM kinds give null here.
		String h2h3Sequence = findH2H3Sequence(sessionName, direction);
		Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(h2h3Sequence, sessionName);
		Date cmdResultTimestamp = new Date();
		for (DriverLocal driver : drivers) {
			DriverControl dc = driver.getCgInfo();
			if (!(dc instanceof ESSMMDriver)) {
				Log.warning(this, METHOD, "Not an ESSMMDriver:" + dc.getClass().getName());
				continue;
			}
			ESSMMDriver essMMDriver = (ESSMMDriver) dc;
			Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driver.getDriverName(), sessionName, h2h3Sequence);
			Hashtable<PairLocal, Relationship> queryResults = essMMDriver.hwQueryPairs(true, pairs);
			// Only pairs suspended for a hyperswap get updated
			Collection<PairExtended> pExs = new ArrayList<>(queryResults.size());
			for (Map.Entry<PairLocal, Relationship> entry : queryResults.entrySet()) {
				PairExtended pEx = new PairExtended(entry.getKey());
				Relationship rel = entry.getValue();
				// Non-continuous relationships are skipped with a warning, not failed.
				if (!(rel instanceof ESSContinuousRelationship)) {
					Log.warning(this, METHOD, "Not an ESSContinuousRelatioonship:" + rel.getClass().getName());
					continue;
				}
				ESSContinuousRelationship essRel = (ESSContinuousRelationship) entry.getValue();
				// Check if the pair was suspended due to unplanned swap
				if (essRel.isPairState("SUSPENDED") && essRel.getStateChangeReasonCode() == 10) {
					pEx.setNewMsgID("IWNR5447I", cmdResultTimestamp);
					pEx.setState("Suspended");
					pExs.add(pEx);
				}
			}
			essMMDriver.updatePairsInDB(pExs);
		}
	}

	/**
	 * Get the H2 - ? sequence for the specified session.
	 * 
	 * @param sessionName - the name of the session 
	 * @param sequenceDirection - boolean indicating which direction the sequence we're swapping is going. 
	 * 			True means H2-H3 (or H2-I3) is the sequence
	 * 		 	False means H1-H3 (or H1-I3) is the sequence
	 * @return the sequence name (e.g. H2-H3 or H1-I3), or null for other copy rules.
	 */
	private String findH2H3Sequence(String sessionName, boolean sequenceDirection) {
		SessionMgr sessionMgr = getSessionMgr();
		StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
		CopyRules rules = stateMgr.getCopyRules();
		if (rules instanceof MGMRules) {
			if (sequenceDirection) {
				return "H2-H3";
			} else {
				return "H1-H3";
			}
		} else if (rules instanceof MGMPracticeOneSiteRules) {
			if (sequenceDirection) {
				return "H2-I3";
			} else {
				return "H1-I3";
			}
		} else {
			Log.warning(this, "findH2H3Sequence", "Unexpected copy rules type:" + rules.getClass().getName());
			return null;
		}
	}
	
	/**
	 * This method can be called by several components at the same time. So be careful
	 * 
	 * @param sessionName
	 * @param sequenceName
	 */
	public ZOSHyperswapContext getZOSHSContext(String sessionName, String sequenceName) {
		// putIfAbsent makes concurrent callers share one context per key. The new context built on
		// each call is thrown away when an entry already exists.
		ZOSHyperswapContext context = new ZOSHyperswapContext(sessionName, sequenceName);
		ZOSHyperswapContext mapContext = zosHSContextes.putIfAbsent(sessionName + sequenceName, context);
		if (mapContext == null) {
			return context;
		}
		return mapContext;
	}


	public byte[] getPingHSIBBuffer(String sessionName, String sequenceName) {
		final String METHOD = "getPingHSIBBuffer";
		int totalSize = 92;
		// The buffer holds exactly the 92-byte header, so arrayOffset must end equal to its
		// length.
		byte[] loadStruct = new byte[totalSize];
		int arrayOffset = 0;
		try {
			// Create the Session Configuration Header array
			byte policy = -128;
			if (sessionName == null || sessionName.equals("")) {
				policy = 0; // Server Autodiscovery
			}
	
			Map<SSIDPair, List<Pair>> ssids = new Hashtable<>();
			List<Pair> pairs = new LinkedList<>();
			// A null or empty session name leaves the SSID map and pair list empty.
			if (sessionName != null && !sessionName.equals("")) {
				ssids = getSsidMapFromLoadedSeqs(sessionName, false, false, sequenceName);
				pairs = getPairs(ssids);
			}
	
			byte[] ssidArrayHeader = getSsidArrayHeader(ssids, pairs, sessionName, (byte) 33, policy, loadStruct.length, sequenceName, false);
			// Asserts run only with -ea. Without them, a longer header fails in arraycopy, and a
			// shorter one leaves trailing zero bytes.
			assert (ssidArrayHeader.length == 92);
			System.arraycopy(ssidArrayHeader, 0, loadStruct, arrayOffset, ssidArrayHeader.length);
			arrayOffset += ssidArrayHeader.length;
		} catch (UnsupportedEncodingException e) {
			Log.exception(this, METHOD, e);
			// Callers get null when the encoding is not supported.
			return null;
		}
	
		assert (arrayOffset == loadStruct.length);
		return loadStruct;
	}


	public byte[] getPingHSIBBuffer() {
		// Empty sessionName means server autodiscovery
		return getPingHSIBBuffer("", "H1-H2");
	}

	public byte[] getLoadTestBuffer(String sessionName, byte policy, boolean sessionDirection, String sequenceName, boolean useOldHSConfigName) {
		// Only the requested sequence is loaded
		ArrayList<SequenceInfo> seqsToLoad = new ArrayList<>();
		seqsToLoad.add(getSessionMgr().getSequenceInfo(sessionName, sequenceName));

		// The first map is limited to the requested sequence. If it is empty, the map is rebuilt
		// from the full set, while seqsToLoad still holds only the requested sequence.
		Map<SSIDPair, List<Pair>> ssids = getSsidMap(sessionName, false, true, sequenceName, seqsToLoad);
		if (ssids == null || ssids.size() == 0) {
			// The map is empty, so build it again with the full set
			Log.info(this, "getLoadTestBuffer", "Empty ssid map.  Returning full map.");
			ssids = getSsidMap(sessionName, false, false, sequenceName);
		}
		List<Pair> pairs = getPairs(ssids);
		byte[] buffer = getSessionConfiguration(sessionName, policy, ssids, pairs, sessionDirection, (byte) 34, sequenceName, useOldHSConfigName, seqsToLoad);
		return buffer;
	}
}
