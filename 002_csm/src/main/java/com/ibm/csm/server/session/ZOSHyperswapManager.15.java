package com.ibm.csm.server.session;

import com.ibm.csm.common.Pair;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.client.hyperswap.HSIBCommandResult;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapResponsePacket;
import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages z/OS HyperSwap loads and suspends through the hyperswap handlers.
 *
 */
public class ZOSHyperswapManager implements IZOSHyperswapManager, InternalEventListener, CSMComponent, IZOSEventManager {

    /**
     * The atomic boolean which controls who can load the config
     */
    private AtomicBoolean loadLock = new AtomicBoolean(false);
    
    /**
     * The name of the configuration name being loaded
     */
    private String configNameBeingLoaded = "";

    /**
     * All the ZOSHyperswapHandlers known to the ZOSHyperswapManager
     */
    private Map<ZOSID, ZOSHyperswapHandler> hyperswapHandlers = new Hashtable<ZOSID, ZOSHyperswapHandler>();

    /**
     * Is the copy rules assigned to manageable within Basic Hyperswap
     *
     * @param sessionName
     * @param sequenceName
     * @return 
     */
    public boolean isManageableByHyperswap(String sessionName, String sequenceName) {
        final String METHOD = "isManageableByHyperswap";
        boolean result = false;
        SessionMgr sessionMgr = getSessionMgr();
        // A session with no StateMgr or no copy rules is not manageable.
        StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
        if (stateMgr != null) {
            CopyRules rules = stateMgr.getCopyRules();
            if (rules != null) {
                //M-M Hyperswap Copy rules type
                if (rules instanceof MMHyperswapRules) {
                    // M-M HyperSwap rules are always manageable. Other rules also need set
                    // HyperSwap options for the sequence.
                    result = true;
                } else {
                    //Otherwise manageable only when hyperswap options are set
                    HyperswapOptions option = getHyperswapOptions(stateMgr, sequenceName);
                    if (option != null && option.isSet()) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            }
        }
        return result;
    }
    
    
    /**
     * A specialized version of isManageableByHyperswap testing for HW configs (or datacopy)
     * 
     * @param sessionName
     * @param sequenceName
     * @return true if the sequence for this session is a sequence for hyperwap configgroups 
     */
    private boolean setIsHWCG(String sessionName, String sequenceName) {
		boolean setIsHWCG = false;
		
		SessionMgr sessionMgr = getSessionMgr();	
		StateMgr sessionStateMgr = sessionMgr.getSessionStateMgr(sessionName);
		
		Options option = getHyperswapOptions(sessionStateMgr, sequenceName);
		ZOSHardenedFreezeOption hardenedFreezeOptions = getHardenedFreezeOptions(sessionStateMgr, sequenceName);
        // True when either option object exists, whether or not it is set. This is looser than
        // isManageableByHyperswap.
        if(option != null || hardenedFreezeOptions != null){
			setIsHWCG = true;
        }
        
    	return setIsHWCG; 
    }
    
    
    /**
     * Send FICON channel path query sync command to IOS
     *
     * @param essVolIDs Volume ids to get ISL stats
     * @param zosid 
     * @return 
     */
    public int sendFiconChannelPathQuerySync(final String[] essVolIDs, final ZOSID zosid) {
        final String METHOD_NAME = "sendFiconChannelPathQuerySync";
        Log.entry(this, METHOD_NAME, "num volids " + essVolIDs.length);
        int result = 0;

        ZOSHyperswapHandler hyperswapHandler;
        synchronized (hyperswapHandlers) {
            // A null or unknown zosid leads to a new handler, stored under the handler's own
            // ZOSID.
            if (null != zosid && hyperswapHandlers.containsKey(zosid)) {
                hyperswapHandler = hyperswapHandlers.get(zosid);
            } else {
                hyperswapHandler = createZOSHyperswapHandler(zosid);                
                hyperswapHandlers.putIfAbsent(hyperswapHandler.getZOSID(), hyperswapHandler);  
            }
        }
        if (hyperswapHandler == null) {
            Log.error(this, METHOD_NAME, "HyperswapHandler is null");
            return 100;
        }

        try {
            HSIBCommandResult commandResult = hyperswapHandler.sendFiconChannelPathQuerySync(essVolIDs, getTimeout(hyperswapHandler));
            result = commandResult.getReturnCode();
            // -10 is logged as a timeout and then falls through to the exit log.
            if (result == -10) {
                Log.error(this, METHOD_NAME, "FICON status query has timed out.");
            }
            // Only codes 0 and 925 pass the results to link change processing, and they return
            // without the exit log.
            if (result == 0 || result == 925) {
                processLinkChangedEvent(commandResult.getResults());
                return result;
            }
		} catch (Throwable t) {
			Log.exception(this, METHOD_NAME, t);
            // Any Throwable becomes -101, also without the exit log.
            result = -101;
            return result;
        }

        Log.exit(this, METHOD_NAME, "Exit with code: " + result);
        return result;
    }

    /**
     * get the timeout value 
     *
     * @param hyperswapHandler can find the config timeout here
     * @return timeout value
     */
    public long getTimeout(ZOSHyperswapHandler hyperswapHandler) {
        // 90000 is used only when no handler is given. Otherwise the handler's default applies.
        long timeout = 90000L;

        if (null != hyperswapHandler) {
            timeout = hyperswapHandler.getDefaultTimeout();
        }
        return timeout;
    }
    
    /**
     * Issue a Loadtable request via the ZOS Hyperswap Handler for a particular
     * ZOS Context.
     *
     * @param sessionName Session to load.
     * @param timeout Maximum time to wait for the load to complete.
     * @param preparedOnly Soft Load
     * @param callerHasLock whether the caller already holds the session lock
     * @param seqsToLoad all sequences in the shared CG 
     * @return the return code from the CSS on the Load
     */
    private int sendSessionConfigurationSync(String sessionName, String sequenceName,
            long timeout, boolean preparedOnly, final boolean callerHasLock, final ArrayList<SequenceInfo> seqsToLoad) {
        final String METHOD_NAME = "sendSessionConfigurationSync";
        Log.entry(this, METHOD_NAME, "entry");
        StateMgr stateMgr;
        boolean anotherThreadDoingLoad = false;
        
        // With more than one sequence to load, use the first user defined CG name found.
        String userDefinedCGName = sessionName; // as a default, but overwrite it if there's more than one sequence to load
        // With one sequence the session name serves as the CG name. With more, the first non-null
        // user-defined CG name wins. For example, names (null, "CG1", "CG2") give "CG1". If every
        // name is null, the result is null and the duplicate check below never matches.
        if (seqsToLoad.size() > 1) {
            for (SequenceInfo seq : seqsToLoad) {
                userDefinedCGName = seq.getUserDefinedCGName();
                if (userDefinedCGName != null) {
                    break;
                }
            }
        }
        
        // The flag and name are read here outside the loadLock monitor, so this only catches a
        // load of the same CG that is already in progress. A load of a different CG is not
        // skipped; it waits at the synchronized block below.
        if ( this.loadLock.get() && userDefinedCGName != null && userDefinedCGName.equals(this.configNameBeingLoaded)) {
            Log.warning(this, METHOD_NAME, "another thread is already loading the same shared cg");
            anotherThreadDoingLoad = true;
        }

        /*
         * Skip the load if this thread already holds the load lock or another
         * thread is already loading the same CG.
         */
        if (!Thread.holdsLock(this.loadLock) && !anotherThreadDoingLoad) {
        	// The session lock is taken before the loadLock monitor. A thread blocked at the
        	// monitor therefore keeps its session locked while it waits.
        	stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
            // If caller already has the lock we don't want to grab it again.
            if (!callerHasLock) {
            	stateMgr.getSessionLock().lockSession();
            }
            // This monitor runs only one load at a time across all CGs. Thread.holdsLock above is
            // true only for a thread already inside this block, which makes a nested load return 0
            // instead of loading again.
            synchronized(this.loadLock) {
                this.loadLock.set(true);
                // Cleared back to "" on every exit from this block, so later loads of the same CG
                // are not skipped.
                this.configNameBeingLoaded = userDefinedCGName;
                logAttemptingLoadMessage(sessionName, getHardenedFreezeOption(sessionName, sequenceName));
                Log.trace(this, METHOD_NAME, "entered sync block and loading config for: " + userDefinedCGName);
                ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);
                ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(context.getZOSID());
                if (hyperswapHandler == null) {
                    Log.trace(this, METHOD_NAME, "HyperswapHandler is null");
                    // Release what was taken for this load
                    if (!callerHasLock) {
                        stateMgr.getSessionLock().unlockSession();
                    }
                    // The early return bypasses the finally below, so the flag, name and session
                    // lock are released here by hand.
                    this.configNameBeingLoaded = "";
                    this.loadLock.set(false);
                    return 100;
                }
                try {
                    context.setHasLockDuringLoad(callerHasLock);
                    SequenceInfo.IOSLoadState state;
                    // A hardened freeze option of 1 marks the sequences as HF loads. Any other
                    // value marks them as HS loads.
                    if (getHardenedFreezeOption(sessionName, sequenceName) == 1) {
                    	state = SequenceInfo.IOSLoadState.HF_Load_Issued;
                    } else {
                    	state = SequenceInfo.IOSLoadState.HS_Load_Issued;
                    }
                    // Defaults to false when the setting is absent, which skips the parallel
                    // sequence check.
                    boolean reloadOtherHSSequence = CSMConfiguration.get("com.ibm.csm.server.session.ZOSHyperswapManager.reloadOtherHSSequence", false);
                    /*
                     *  Only for multi-target rules and when reloading other HS sequences is configured
                     */
                    if (stateMgr.isMultiTargetMMRules() && reloadOtherHSSequence) {
                		
                		// This runs before any IOS state is changed. If it throws, the catch
                		// returns -100 and no sequence state is touched.
                		handleParallelSequence(stateMgr, sessionName, sequenceName);
                		
                	}
                    
                	// set the IOS state of every sequence to be loaded to load issued
            		for (SequenceInfo seq : seqsToLoad) {
            			// Sequences whose session has no StateMgr are skipped without error.
            			StateMgr sm = StateMgr.getStateMgr(seq.getSessionName());
            			if (sm != null) {
            				sm.setIOSStateForSequence(seq.getSequenceName(), state);
            			}
            		}
            		// Every sequence is marked as load issued before the load is sent. Only the
            		// named session and sequence are passed to the handler.
            		removeLoadFailedStatusMessageFromAllSessions(seqsToLoad);  
            		
                    HSIBCommandResult commandResult = hyperswapHandler.sendSessionConfigurationSync(sessionName, timeout, preparedOnly, true, false, sequenceName);
                    
                    // A return code of -10 is treated as a timeout. Pairs of every driver in the
                    // sequence get IWNR5441E with reason 0, and the completion message below is
                    // still logged.
                    if (commandResult.getReturnCode() == -10) {
                        //Load timed out so set status to error
                        CmdResult result = new CmdResult();
                        String loadType = getLoadType(getHardenedFreezeOption(sessionName, sequenceName));
                        result.setMsgKey("IWNR5441E");
                        result.setInserts(new String[] {sessionName, loadType, Integer.toString(commandResult.getReturnCode()),
                            Integer.toString(0)});
                        
                        /* update the last results of the pairs of every driver of the sequence in this session */
                        Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(sequenceName, sessionName);
                        for (DriverLocal driver : drivers) {
                        	Repository.pair.updatePairLastResultsByDriver(driver.getDriverName(), sessionName,
                        			result, sequenceName);
                        }
                    }
                    
                    logLoadCompleteMessage(sessionName, sequenceName, getHardenedFreezeOption(sessionName, sequenceName),
                    		commandResult, hyperswapHandler);
                    // Only a failed HF load is reset, to HF_Not_Loaded, and only for this
                    // sequence. A failed HS load keeps HS_Load_Issued here.
                    if (!commandResult.isSuccessfulLoad() && state == SequenceInfo.IOSLoadState.HF_Load_Issued) {
                    	state = SequenceInfo.IOSLoadState.HF_Not_Loaded;
                        stateMgr.setIOSStateForSequence(sequenceName, state);
                    }
                    Log.exit(this, METHOD_NAME, "load completed");
                    // The finally block runs before this value reaches the caller, so the lock
                    // flag and session lock are always released first.
                    return commandResult.getReturnCode();
                } catch (Throwable t) {
                    Log.exception(this, METHOD_NAME, t);
                    // Any Throwable, including the IllegalStateException from
                    // handleParallelSequence, becomes -100.
                    return -100;
                } finally {
                    // If caller already has the lock, don't want to unlock it.
                    if (!callerHasLock) {
                        context.setHasLockDuringLoad(false);
                        // Only a session lock taken at the top of this method is released. The
                        // caller keeps ownership of its own lock.
                        stateMgr.getSessionLock().unlockSession();
                    }
                    this.configNameBeingLoaded = "";
                    this.loadLock.set(false);
                }
                
            }
        } else {
            Log.info(this, METHOD_NAME, "Load attemped by a thread already in process of doing a load.  Not going to do a second load");
        }
        
        // Callers receive 0 both for a skipped load and for a load that succeeded with 0.
        return 0; //load skipped
    }
    
    /**
     * Purge the parallel sequence if only part of its pairs are in the consistency group
     * @param stateMgr
     * @param sessionName
     * @param sequenceName
     */
    private void handleParallelSequence(StateMgr stateMgr, String sessionName, String sequenceName) {
    	
    	final String METHOD = "handleParallelSequence";
    	
		String parallelSequence = stateMgr.getParallelSequence(sequenceName);
		
		// A parallel sequence that is off or not loaded is left alone.
		if (!stateMgr.isIOSStateOffOrNotLoaded(parallelSequence)) {
			
			Collection<PairLocal> inCGPairs = Repository.pair.findPairsBySequenceByInCG(sessionName, parallelSequence, true);
			
			int numInCG = inCGPairs.size();
			
			Collection<PairLocal> totalPairs = Repository.pair.findPairsBySequence(parallelSequence, sessionName);
			
			int total = totalPairs.size();
			
			// Example: with 10 pairs in total, 10 in the CG needs nothing, 6 in the CG triggers a
			// purge, and 11 throws.
			if (numInCG == total) {
				
				Log.info(this, METHOD, "Parallel sequence does not need purging - " + parallelSequence);
				
			} else if (numInCG < total) {
				
				Log.info(this, METHOD, "Going to purge parallel sequence " + parallelSequence);
				
				sendPurgeConfiguration(sessionName, parallelSequence);

			} else if (numInCG > total) {
				Log.error(this, METHOD, "Parallel sequence " + parallelSequence + " has too many pairs loaded!");
				throw new IllegalStateException(parallelSequence + " has more pairs in CG than possible.");
			}
		}
	}

	private String getLoadType(int loadTypeInt) {
        String loadType;
        
        // Only 1 maps to "Metro Mirror". Every other value, 0 included, maps to "z/OS HyperSwap".
        if (loadTypeInt == 1) {
            loadType = "Metro Mirror";
        } else {
            loadType = "z/OS HyperSwap";
        }
		return loadType;
	}

	private void logAttemptingLoadMessage(String sessionName, byte loadTypeInt) {
        String loadType = getLoadType(loadTypeInt);
        CmdResult res = new CmdResult("IWNR5439I", new String[] {sessionName, loadType});
        Log.message(this, "logAttemptingLoadMessage", res); 
    }
    
    public void logLoadCompleteMessage(String sessionName, String sequenceName,
    		byte loadTypeInt, HSIBCommandResult result, ZOSHyperswapHandler hyperswapHandler) {
        String loadType = getLoadType(loadTypeInt);
        CmdResult res = new CmdResult();
        ZOSHyperswapResponsePacket hsrp = result.getResults();

        if (result.isSuccessfulLoad()) {
            res = new CmdResult("IWNR5440I", new String[] {sessionName, loadType});
        } else {
            String returnCode = result.getIOSOrSDMReturnCodeStr();
            // Shown in hex, e.g. reason 26 appears as "1a". Without a response packet it stays
            // "0".
            String reasonCode = Integer.toHexString(0);
            
            if (hsrp != null) {
                reasonCode = Integer.toHexString(hsrp.getReasonCode());
            }
            res = new CmdResult("IWNR5441E", new String[] {sessionName, loadType, returnCode, reasonCode});
        }

        // Pair results and state are updated only for loads of type 1: a failure goes to
        // processIOSLoadResult, a success refreshes the pair results and StateMgr. Other load
        // types are only logged.
        if (loadTypeInt == 1) {
        	if (!result.isSuccessfulLoad()) {
                processIOSLoadResult(hsrp, sessionName, sequenceName, hyperswapHandler);
            } else {
        		Repository.pair.updatePairLastResults(sessionName, sequenceName, res);
                getSessionMgr().getSessionStateMgr(sessionName).updateStateMgrInformation(false, true);
        	}
        }

        Log.message(this, "logLoadCompleteMessage", res); 
    }
    
    /**
     * Get the buffer for issuing a IOS suspend
     *
     * @param sessionName Session to suspend
     * @param policy policy bits
     * @param sequenceName 
     * @return the suspend buffer
     */
    public byte[] getSuspendHyperswapBuffer(String sessionName, byte policy, String sequenceName) {
        // Find out how many ssids we need
        Map<SSIDPair, List<Pair>> ssids = getSsidMapFromLoadedSeqs(sessionName, false, false, sequenceName);

        List<Pair> pairs = getPairs(ssids);

        // The header alone fills the fixed 92-byte buffer, so arrayOffset ends at 92. The asserts
        // only run when assertions are enabled.
        final int totalSize = 92;
        byte[] loadStruct = new byte[totalSize];
        int arrayOffset = 0;

        try {
            byte[] ssidArrayHeader = getSsidArrayHeader(ssids, pairs, sessionName, (byte) 35, policy, loadStruct.length, sequenceName, false);
            assert ssidArrayHeader.length == 92;
            System.arraycopy(ssidArrayHeader, 0, loadStruct, arrayOffset, ssidArrayHeader.length);
            arrayOffset += ssidArrayHeader.length;
            assert arrayOffset == loadStruct.length;
            return loadStruct;
        } catch (UnsupportedEncodingException e) {
            Log.exception(this, "getSuspendHyperswapBuffer", e);
            // On an encoding failure the caller receives null rather than a buffer.
            return null;
        }
    }

    /**
     * Call for an IOSSuspend
     *
     * @param sessionName Session we are suspending
     * @param callerHasLock owns the lock for this session
     * @param sequenceName 
     * @return 
     */
    public CmdResult callIOSSuspend(String sessionName, boolean callerHasLock, Date cmdDate, String sequenceName) {
        final String METHOD = "callIOSSuspend";
        Log.entry(this, METHOD, "*****HYPERSWAP***** suspend " + sessionName + "|" + sequenceName);
        // If the direction lookup fails, the default of true is used.
        boolean direction = true;
        try {
            direction = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
        } catch (CSMDBException cdbe) {
            Log.exception(this, METHOD, cdbe);
        }
        
        byte[] suspendBuffer = getSuspendHyperswapBuffer(sessionName, getPolicyBits(sessionName, sequenceName), sequenceName);
        ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);
        if (hyperswapHandler == null) {
            Log.exit(this, METHOD, "*****HYPERSWAP***** suspend for session " + sessionName + " failed");
            return new CmdResult("IWNR5425E", new String[] {sessionName, Integer.toString(100), "0"});
        }
        IZOSConnectionMonitor monitor = ZOSConnectionManager.findConnectionByID(hyperswapHandler.getZOSID());
        if (!monitor.isConnected()) {
            Log.error(this, METHOD, "Monitor is not connected");
            Log.exit(this, METHOD, "*****HYPERSWAP***** suspend for session " + sessionName + " failed");
            return new CmdResult("IWNH1512E", new String[]{"IOS suspend"});
        }
        
        // All loaded sequences that are suspended together with this one
        ArrayList<SequenceInfo> seqsToSus = findAllLoadedSequences(sessionName, sequenceName);
        
        // Records only the locks taken in this method, so the finally releases exactly those and
        // never the caller's session lock.
        ArrayList<String> lockedSessions = new ArrayList<String>();
        try {
            //First we get all the locks for the sequences to be suspended (other than the 
            //one the caller has locked), before any of the sequences is updated.
            for (SequenceInfo seqToLock : seqsToSus) {
                // All other sessions are locked in list order before the suspend is sent, so no
                // sequence is updated while its session is unlocked.
                if (!sessionName.equals(seqToLock.getSessionName())) {
                    //we already have our own lock
                    Log.trace(this, METHOD, "Obtaining lock");
                    getSessionMgr().getSessionStateMgr(seqToLock.getSessionName()).getSessionLock().lockSession();
                    lockedSessions.add(seqToLock.getSessionName());
                }
            }
            
            HSIBCommandResult res;
            Log.info(this, METHOD, "Issue suspend to IOS");
            res = hyperswapHandler.suspendHS(suspendBuffer, callerHasLock);
            
            // Success needs both the outer return code and the packet's return code to be 0. A 0
            // with no packet falls to the last branch and is reported with -10.
            if (res.getReturnCode() == 0 && res.getResults() != null && res.getResults().getReturnCode() == 0) {
                Log.info(this, METHOD, "IOSSuspend Command was successful...update pairs to suspended");
                //update the pairs of every sequence with result code & set status to suspended
                for (SequenceInfo seq : seqsToSus) {
                    // The try is per sequence, so a failure in one sequence does not stop updates
                    // of the others.
                    try {
                        //a failure on one sequence does not stop the updates of the others
                    	Log.info(this, METHOD, "set pairs in seq " + seq.getSequenceName() + " to suspended");
                        Collection<String> drivers = Repository.driver.findDriverNamesBySequence(seq.getSequenceName(), seq.getSessionName());
                        Iterator<String> itr = drivers.iterator();
                        while (itr.hasNext()) {
                            String driverName = itr.next();
                            Repository.pair.updateAllPairStatesInCG(seq.getSessionName(), driverName, true, "Suspended",
                                    "IWNR2027I", new String[] {}, cmdDate, seq.getSequenceName(), false, direction, true, false);
                        }
                        Log.info(this, METHOD, "set ios state to not loaded");
                        // IOS state is set to not loaded before the DISABLE_HYPERSWAP event is
                        // processed.
                        StateMgr.getStateMgr(seq.getSessionName()).setIOSStateToNotLoaded(seq.getSequenceName());
                        StateMgr.getStateMgr(seq.getSessionName()).processEvent(new StateChangeEvent("DISABLE_HYPERSWAP", seq.getSequenceName()));
                    } catch (Exception e) {
                        Log.exception(this, METHOD, e);
                    }
                }
                Log.exit(this, METHOD, "*****HYPERSWAP***** suspend for session " + sessionName + " completed");
                return new CmdResult("IWNR2027I", new String[] {});
            } else if (res.getReturnCode() != 0) {
                Log.warning(this, METHOD, "IOS suspend command failed with SDM rc = " + Integer.toString(res.getReturnCode()));
                Log.exit(this, METHOD, "*****HYPERSWAP***** suspend for session " + sessionName + " failed");
                return buildHSIBCmdFailedResult(sessionName, res);
            } else if (res.getResults() != null) {
                Log.warning(this, METHOD, "IOS suspend command failed with IOS rc = 0x" + Integer.toHexString(res.getResults().getReturnCode()));
                Log.exit(this, METHOD, "*****HYPERSWAP***** suspend for session " + sessionName + " failed");
                return buildHSIBCmdFailedResult(sessionName, res);
            } else {
                Log.error(this, METHOD, "Return code 0 but no HSRP");
                Log.exit(this, METHOD, "*****HYPERSWAP***** suspend for session " + sessionName + " failed");
                return new CmdResult("IWNR5425E", new String[] {sessionName, Integer.toString(-10), "0"});
            }
        }
        finally {
            if (!lockedSessions.isEmpty()) {
                for (String lockedSess : lockedSessions) {
                    getSessionMgr().getSessionStateMgr(lockedSess).getSessionLock().unlockSession();
                }
            }
        }
    }

    /**
     * Did we receive a IOS_Suspend event?
     *
     * @param sessionName
     * @param hsrp
     * @param sequenceName 
     */
    public void processSuspendEvent(String sessionName, ZOSHyperswapResponsePacket hsrp, String sequenceName) {
        final String METHOD = "processSuspendEvent";
        // hsrp is dereferenced here, so a null packet fails at once.
        Log.entry(this, METHOD, "IOSSuspend Event occurred for session: " + sessionName + " request token: " + hsrp.getRequestToken());
        String driverName;
        boolean direction = true;
        
        try {
            direction = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
        } catch (CSMDBException cdbe) {
            Log.exception(this, METHOD, cdbe);
        }
    	
        // One timestamp is shared by all pairs updated for this event.
        Date cmdDate = new Date();

        try {
            //updating the result code & status to suspended for the pairs of the sequence.
            Collection<String> drivers = Repository.driver.findDriverNamesBySequence(sequenceName, sessionName);
            Iterator<String> itr = drivers.iterator();
            while (itr.hasNext()) {
                driverName = itr.next();
                Repository.pair.updateAllPairStatesInCG(sessionName, driverName, true, "Suspended",
                        "IWNR2027I", new String[] {}, cmdDate, sequenceName, false, direction, true, false);
            }
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
        }

        SessionMgr sessionMgr = getSessionMgr();
        // The pair states are already written when this check runs. A null manager skips only the
        // IOS state change and the event.
        if (sessionMgr == null) {
            Log.error(this, METHOD, "Session Mgr is null");
            return;
        }
        StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
        stateMgr.setIOSStateToNotLoaded(sequenceName);
        stateMgr.processEvent(new StateChangeEvent("UNEXPECTED Suspend", sequenceName));
        Log.exit(this, METHOD);
    }

    /**
     * Generic events are ignored.
     * 
     * @see com.ibm.ess.api.client.hyperswap.IZOSEventManager#processGenericEvent(ZOSHyperswapResponsePacket)
     */
    public void processGenericEvent(ZOSHyperswapResponsePacket hsrp){
    }
	
	/**
	 * Return the sequences associated with the Hyperswap session
	 * 
	 * @param sessionName
	 * @return
	 */
	public static List<String> findHSSequences(String sessionName) {
		// An empty list is returned when there is no session manager.
		List<String> sequences = new ArrayList<String>(0);
		
		SessionMgr sessionMgr = CSM.getCSM().getSessionManager();
		
		if (sessionMgr != null) {
		
			StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
			
			sequences = findHSSequences(stateMgr);
			
		} else {
			// A new instance serves only as the log source, since this method is static.
			Log.error(new ZOSHyperswapManager(), "findHSSequences", "SessionMgr was null for " + sessionName);
		}
		
		return sequences;
	}

}
