package com.ibm.csm.server.session;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.rules.MGMPracticeOneSiteRules;
import com.ibm.csm.common.policy.rules.MGMRules;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.common.policy.status.HyperswapMessage;
import com.ibm.csm.common.results.HSIBCmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.ha.HaManager;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.client.hyperswap.HSIBCommandResult;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapResponsePacket;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * Keeps one hyperswap handler per z/OS system ID. Handlers are created on first lookup and dropped
 * only by shutdownHyperSwapHandler.
 */
public class ZOSHyperswapManager implements IZOSHyperswapManager, InternalEventListener, CSMComponent, IZOSEventManager
{
    /**
     * Lookup-and-create and shutdown-and-remove both lock this map, so each pair of steps is
     * atomic. isZOSHardenedFreezeSupported reads it without the lock and never creates an entry.
     */
    private Map<ZOSID, ZOSHyperswapHandler> hyperswapHandlers = new Hashtable<ZOSID, ZOSHyperswapHandler>();

    /**
     * Returns true if any sequence needs its configuration loaded, and false for an empty list. If
     * an exception is thrown, it is logged and the result gathered so far is returned.
     */
    private boolean shouldLoadConfig(ArrayList<SequenceInfo> seqsToLoad)
    {
        boolean needToLoadConfig = false;

        try
        {
            for (SequenceInfo seq : seqsToLoad)
            {
                StateMgr seqSM = StateMgr.getStateMgr(seq.getSessionName());
                
                if(seqSM != null)
                {    
                    // For MMHyperswap sessions, anyOld alone decides. The other checks apply only
                    // to sessions with other copy rules.
                    if ((seqSM.getCopyRules() instanceof MMHyperswapRules) && anyOld(false, seq.getSessionName(), seq.getSequenceName()))
                    {
                        needToLoadConfig = true;
                    }
                    else if (!seqSM.hasHyperswapConfigBeenLoaded(seq.getSequenceName()) && seqSM.getParticipatingSequences().contains(seq.getSequenceName()))
                    {                    
                        Options opt = getHyperswapOptions(seqSM, seq.getSequenceName());
                        if ((opt != null) && (opt instanceof HyperswapOptions) && ((HyperswapOptions) opt).isSet())
                        {
                            // The state is looked up from both the current state and the
                            // production role.
                            com.ibm.csm.common.policy.State s = seqSM.getCopyRules().getState(seqSM.getState(), seqSM.getProductionRole());
                            if (null != s.getEvent("ENABLE_HYPERSWAP"))
                            {
                                needToLoadConfig = true;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.exception(this, "shouldLoadConfig", e);
        }

        return needToLoadConfig;
    }

    protected SessionMgr getSessionMgr()
    {
        return CSM.getCSM().getSessionManager();
    }

    public HaManager getHaMgr()
    {
        return CSM.getHaManager();
    }

    /**
     * Version 2 is used only when the handler supports hardened freeze. A missing handler also
     * gives 1.
     */
    protected byte getVersion(String sessionName, String sequenceName)
    {
        ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName,sequenceName);
        if(hyperswapHandler == null)
        {  
            return 1;
        }
        
        if(hyperswapHandler.isSupportsZOSHardenedFreeze())
        {
            return 2;
        }
        else
        {
            return 1;
        }
    }

    public boolean isZOSHardenedFreezeSupported(IZOSConnectionMonitor zConn)
    {        
        final String METHOD = "isZOSHardenedFreezeSupported";
        Log.entry(this, METHOD);
        
        // An unknown z/OS system gives false rather than creating a handler.
        ZOSHyperswapHandler hyperswapHandler = hyperswapHandlers.get(zConn.getID());

        if(hyperswapHandler == null)
        {
        	return false;
        }
        
        // Pings only while support has not been recorded or hardened freeze is not reported. The
        // flag is read again after the ping, so the ping can change the answer.
        if(!(hyperswapHandler.isHasSetSupport() && hyperswapHandler.isSupportsZOSHardenedFreeze()))
        {
        	Log.trace(this, METHOD, "ping the configuration");
            hyperswapHandler.pingHSIB("", hyperswapHandler.getDefaultTimeout(),"H1-H2");  // Note that we pass an empty session name.
        }
        
        return hyperswapHandler.isSupportsZOSHardenedFreeze();
    }
    
    /**
     * Records on the handler the functions that z/OS reports as supported in hsrp.
     *  
     * @param hsrp
     * @param hyperswapHandler
     */
    public void updateSupportedFunctions(ZOSHyperswapResponsePacket hsrp, ZOSHyperswapHandler hyperswapHandler)
    {
        final String METHOD = "updateSupportedFunctions";
        
        // Hardened freeze support is only ever switched on here, never cleared.
        if(hsrp.isHardenedFreezeSupported())
        {
            Log.trace(this, METHOD, "ZOS Hardened Freeze is Supported");
            hyperswapHandler.setSupportsZOSHardenedFreeze(true);
        }
        
        // The configuration override treats avoid full copy as supported even when z/OS does not
        // report it. The traces fire only when the stored value changes.
        if((!hsrp.isAvoidFullCopySupported()) && (!CSMConfiguration.get("com.ibm.csm.server.session.ZOSHyperswapManager.overrideAvoidFullCopySupport", false)))
        {
            if(hyperswapHandler.isSupportsAvoidFullCopy())
            {
                Log.trace(this, METHOD, "ZOS Avoid Full Copy is not Supported");
            }
            
            hyperswapHandler.setSupportsAvoidFullCopy(false);
        }
        else
        {    
            if(!hyperswapHandler.isSupportsAvoidFullCopy())
            {  
                Log.trace(this, METHOD, "ZOS Avoid Full Copy is Supported");
            }
            
            hyperswapHandler.setSupportsAvoidFullCopy(true);
        }
        
        // once we've set the supported functions we don't have to check them again.
        hyperswapHandler.setHasSetSupport(true);
    }
    
    /**
     * Checks if HyperSwap load type for this sequence.
     */
    private boolean isHSLoadType(String sessionName, String sequenceName)
    {
        SessionMgr sessionMgr = getSessionMgr();
        
        if(sessionMgr == null)
        {
            return false;
        }
        
        StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
        
        if(stateMgr == null)
        {
            return false;
        }
        
        CopyRules cr = stateMgr.getCopyRules();
        // MMHyperswap sessions always count as a HyperSwap load type, whatever their options.
        if(cr instanceof MMHyperswapRules)
        {
            return true;
        }
        
        HyperswapOptions hsOpt = getHyperswapOptions(stateMgr, sequenceName);
        if((hsOpt != null) && hsOpt.isSet())
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Checks if the hardened freeze option is set for this sequence.
     */
    private boolean isZOSHFOptionSet(String sessionName, String sequenceName, Map<String,Options> optionsTable)
    {
        SessionMgr sessionMgr = getSessionMgr();
        
        if(sessionMgr == null)
        {
            return false;
        }
        
        StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
        
        if(stateMgr == null)
        {
            return false;
        }
        
        CopyRules cr = stateMgr.getCopyRules();
        // MMHyperswap sessions always report hardened freeze as set.
        if(cr instanceof MMHyperswapRules)
        {
            return true;
        }
        
        // Multi-target sessions store one option per sequence. For sequence "H1-H2" the key
        // becomes "Hardened FreezeH1-H2".
        String key = "Hardened Freeze";
        if(stateMgr.isMultiTargetMMRules())
        {
            key += sequenceName;
        }
        
        // A value under this key that is not a ZOSHardenedFreezeOption throws ClassCastException.
        ZOSHardenedFreezeOption hfOpt = (ZOSHardenedFreezeOption) optionsTable.get(key);
        
        if((hfOpt != null) && hfOpt.isSet())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * This method will process the result of an IOS HSIB Load command
     * 
     * @param hsrp
     * @param sessionName
     * @param sequenceName
     * @param hyperswapHandler
     */
    private void processIOSLoadResult(ZOSHyperswapResponsePacket hsrp, String sessionName, String sequenceName, ZOSHyperswapHandler hyperswapHandler)
    {
    	final String METHOD = "processIOSLoadResult";
        // The HyperSwap load check runs before the null check, so HyperSwap load types return even
        // when a packet is present.
        if (isHSLoadType(sessionName, sequenceName))
        {
            // HyperSwap load types are not handled here
            return;
        }

        if (hsrp == null)
        {
            return;
        }

        RMCmdResult result = processResultPacket(hsrp, sequenceName, hyperswapHandler);
        
        Log.trace(this, METHOD, "set last results on session "+sessionName);
        setLastResults(sessionName, result, hsrp, sequenceName);    
    }

    /**
     * Determines if the avoid full copy bit needs to be set on the ZOS system
     * 
     * @param sessionName
     * 
     * @param functionCode - if the function is load, and supports the functionally, then we set it if
     * Hyperswap option is set on the MGM session
     * 
     * @return
     */
    private boolean isAvoidFullCopyBitNeeded(String sessionName, byte functionCode,String sequenceName, ArrayList<SequenceInfo> seqsToLoad)
    {
        ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName,sequenceName);
        if(hyperswapHandler == null)
        {
            return false;
        }
        
        // if the avoid full copy feature is currently not enabled then we don't process it
        if(!isAvoidFullCopySupportEnabled()) 
        {
            return false;
        }
        
        // only the load function (code 1) uses the bit
        if(functionCode != 1)
        {
            return false;
        }
        
        // Returns true as soon as any MGM or MGM practice session in seqsToLoad has its hyperswap
        // option set. Sessions whose info failed are skipped, and an empty list gives false.
        for(SequenceInfo seq : seqsToLoad)
        {
            SessionInfo result = getSessionMgr().getSessionInfo(seq.getSessionName());
            if(result == null || !result.isSuccessful())
            {
            	continue;
            }

            
            CopyRules rules = result.getCopyRules();
            if(!((rules instanceof MGMRules) || (rules instanceof MGMPracticeOneSiteRules)))
            {
            	continue;
            }
            
            StateMgr stateMgr = getSessionMgr().getSessionStateMgr(seq.getSessionName());
            Options opt = getHyperswapOptions(stateMgr, seq.getSequenceName()); 
                            
            if((opt != null) && (opt instanceof HyperswapOptions) )
            {
                if(opt != null && ((HyperswapOptions)opt).isSet() )
                {
                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * Checks whether the H2-H3 error flag (0x10) is set in the pair flags
     * 
     * @param pairFlags
     * 
     * @return
     */
    private boolean isH2H3Error(int pairFlags)
    {
    	// Only bit 0x10 matters. Flags 0x13 give true and 0x03 give false.
    	return (pairFlags & 0x10) != 0;
    }
    
    /**
     * Adds H2-H3 or H2-I3 status message to the state manager
     * 
     * @param sessionName
     * @param sequenceName
     * @param source
     * @param target
     */
    private void addH2H3DegradedMessage(String sessionName, String sequenceName, ESSVolumeIdentification source, ESSVolumeIdentification target)
    {
    	final String METHOD = "addH2H3DegradedMessage";
    	
    	// A null result means the session is not MGM or MGM practice, or the sequence was not
    	// found. No message is added in that case.
    	String xdSequence = getXdSequence(sessionName, sequenceName);
    	
    	if(xdSequence == null)
    	{
    		return;
    	}
    	
    	// The lookup uses the target volume passed in as the pair's source within this sequence.
    	PairLocal pair = Repository.pair.findPairBySourceAndSequence(target.toString(), sessionName, sequenceName);
    	
    	if(pair == null)
    	{
    		Log.error(this, METHOD, "Unable to find pair. Source: " + target.toString() + " Session Name: " + sessionName + " Sequence Name: " + sequenceName);
    		return;
    	}
    	
		// Integer.toHexString(16) yields "10", matching the 0x10 flag tested in isH2H3Error.
		pair.setLastResult(new HSIBCmdResult("IWNR5445W",
				new String[] { Integer.toHexString(16), pair.getSourceID(), pair.getTargetID() }));
    	
    	// The message key is the XD sequence followed by HS_DEGRADED, for example
    	// "H2-H3HS_DEGRADED". The session message is added before the pair's last result is
    	// stored.
    	getSessionMgr().getSessionStateMgr(sessionName).addStatusMessage(new HyperswapMessage(xdSequence + "HS_DEGRADED", "IWNR5445W"));

    	Repository.pair.updatePairLastResult(pair);
    }
    
    private String getXdSequence(String sessionName , String sequenceName)
    {
    	final String METHOD = "getXdSequence";
    	
    	//Figure out the XD condition
    	SessionInfo sessionInfo = getSessionMgr().getSessionInfo(sessionName);
    	if(sessionInfo == null || !sessionInfo.isSuccessful())
    	{
    		Log.error(this, METHOD, "Unable to get the sessionInfo for: " + sessionName);
    		return null;
    	}
    	
    	SequenceInfo h1h2Sequence = null;
    	String xdSequence = null;
    	// If several sequences share the name, the last one wins.
    	for(SequenceInfo sequenceInfo : sessionInfo.getSequences())
    	{
    		if(sequenceInfo.getSequenceName().equals(sequenceName))
			{
    			h1h2Sequence = sequenceInfo;
			}
    	}
    	
    	if(h1h2Sequence == null)
    	{
    		Log.error(this, METHOD, "Unable to find h1h2Sequence. Session Name: " + sessionName + " Sequence Name: " + sequenceName);
    		return null;
    	}
    	
    	// A true sequence direction selects the H2-side leg. MGM gives H2-H3 or H1-H3, and MGM
    	// practice gives H2-I3 or H1-I3. All other rules give null.
    	if((sessionInfo.getCopyRules() instanceof MGMRules) && h1h2Sequence.getSeqDirection())
    	{
    		xdSequence = "H2-H3";
    	}
    	else if( (sessionInfo.getCopyRules() instanceof MGMRules))
    	{
    		xdSequence = "H1-H3";
    	}
    	else if((sessionInfo.getCopyRules() instanceof MGMPracticeOneSiteRules) && h1h2Sequence.getSeqDirection())
    	{
    		xdSequence = "H2-I3";
    	}
    	else if((sessionInfo.getCopyRules() instanceof MGMPracticeOneSiteRules))
    	{
    		xdSequence = "H1-I3";
    	}
    	else
    	{
    		xdSequence = null;
    	}
    	
    	return xdSequence;
    }
    
    private boolean isMGMType(String sessionName)
    {
    	SessionInfo sessionInfo = getSessionMgr().getSessionInfo(sessionName);
    	if(sessionInfo == null || !sessionInfo.isSuccessful())
    	{
    		return false;
    	}
    	
    	CopyRules rules = sessionInfo.getCopyRules();
    	
    	if(!((rules instanceof MGMRules) || (rules instanceof MGMPracticeOneSiteRules)))
        {
        	return false;
        }

        // Only the plain "HYPERSWAP" key is checked here. The per-sequence key that
        // getHyperswapOptions falls back to is not consulted.
        Options opt = (Options) rules.getOptions().get("HYPERSWAP");  

    	if((opt != null) && (opt instanceof HyperswapOptions) )
    	{
    		return (opt != null) && ((HyperswapOptions)opt).isSet();
    	}
    	else
    	{
    		return false;
    	}
    }
        
    /**
     * This method checks if avoid full copy support is enabled in the configuration
     */
    private boolean isAvoidFullCopySupportEnabled()
    {
        // Defaults to enabled when the setting is absent.
        return CSMConfiguration.get("com.ibm.csm.server.session.ZOSHyperswapManager.enableAvoidFullCopySupport", true); 
    }
    
    /**
     * Returns the hyperswap handler for the z/OS system of the session context, creating one if there is none yet
     */
    protected ZOSHyperswapHandler getHyperswapHandler(String sessionName, String sequenceName)
    {
        ZOSHyperswapContext context = getZOSHSContext(sessionName,sequenceName);        
        return getHyperswapHandler(context.getZOSID());
    }
    
    /**
     * Returns the hyperswap handler for the z/OS system of the session context, creating one if there is none yet
     */
    private ZOSHyperswapHandler getHyperswapHandler(StateMgr stateMgr, String sessionName, String sequenceName)
    {
        ZOSHyperswapContext context = getZOSHSContext(sessionName,sequenceName);        
        return getHyperswapHandler(context.getZOSID(stateMgr));
    }
    
    private ZOSHyperswapHandler getHyperswapHandler(ZOSID zosid)
    {
    	final String METHOD = "getHyperswapHandler";
    	
        ZOSHyperswapHandler hyperswapHandler = null;
        
        // without a zosid there is no handler to look up, so just return null
        if(zosid == null)
        {
            Log.trace(this, METHOD, "zosid passed in was null we wont be able to get the handler, returning null");
            return null;
        }
        
        // Get and create happen under one lock, so concurrent callers for the same ID share a
        // single handler.
        synchronized(hyperswapHandlers)
        {
            hyperswapHandler = hyperswapHandlers.get(zosid);
            if(hyperswapHandler == null)
            {    
                hyperswapHandler = createZOSHyperswapHandler(zosid);
                hyperswapHandlers.put(zosid, hyperswapHandler);
            }
        }
        return hyperswapHandler;
    }
    
    public void shutdownHyperSwapHandler(ZOSID zosid)
    {
        // The handler is shut down before removal. A later lookup for the same ID creates a fresh
        // handler.
        synchronized(hyperswapHandlers)
        {
            ZOSHyperswapHandler handler = hyperswapHandlers.get(zosid);
            if(handler != null)
            {
                handler.shutdown();
            }
            hyperswapHandlers.remove(zosid);
        }
    }
       
    private HSIBCmdResult buildHSIBCmdFailedResult(String sessionName, HSIBCommandResult result)
    {
    	// Message arguments in order are the session name, the IOS/SDM return code and the reason
    	// code.
    	return new HSIBCmdResult("IWNR5425E",
				new String[] { sessionName, result.getIOSOrSDMReturnCodeStr(), result.getIOSOrSDMReasonCodeStr() });
    }
    
    public boolean isSessionLoadedNoErrors(StateMgr stateMgr, String sessionName, String sequenceName)
    {
        final String METHOD = "isSessionLoadedNoErrors";
        Log.entry(this, METHOD);
        
        ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(stateMgr, sessionName, sequenceName);
        
        if(hyperswapHandler == null)
        {
        	Log.error(this, METHOD, "Hyperswap Handler is null");
        	return false;
        }
        
        HSIBCommandResult res = hyperswapHandler.pingHSIB(sessionName, hyperswapHandler.getDefaultTimeout(), sequenceName);
        
        // Counts as loaded without errors only if the return code is 0, results are present and
        // all session status flags are zero.
        return (res.getReturnCode() == 0) && (res.getResults() != null) && (res.getResults().getSessionStatusFlags() == 0);
    }
    
    public HyperswapOptions getHyperswapOptions(StateMgr stateMgr, String sequenceName)
    {
    	if (null == stateMgr)
    	{
    		return null;
    	}
        // find hyperswap options on the copy rules of the state manager
    	HyperswapOptions hsOptions = (HyperswapOptions)stateMgr.getCopyRules().getOptions().get("HYPERSWAP");
    	// The plain key is tried first, then the key with the sequence name appended, used by
    	// multi-target sessions.
    	if (hsOptions == null)
    	{
    		hsOptions = (HyperswapOptions)stateMgr.getCopyRules().getOptions().get("HYPERSWAP" + sequenceName);
    	}
    	
        return hsOptions;
    }
    
    public ZOSHardenedFreezeOption getHardenedFreezeOptions(StateMgr stateMgr, String sequenceName)
    {
        if (null == stateMgr)
        {
            return null;
        }
        //Find the hardended freeze options 
        ZOSHardenedFreezeOption hfo = (ZOSHardenedFreezeOption)stateMgr.getCopyRules().getOptions().get("Hardened Freeze");
        if(hfo == null)
        {
        	// nope, maybe it's a multi-target.
        	return (ZOSHardenedFreezeOption)stateMgr.getCopyRules().getOptions().get("Hardened Freeze" + sequenceName);
        }

        if(hfo != null)
        {  
            Log.debug(this, "getHFOptions", "HF option isset? " + hfo.toString());
        }
        
        return hfo;
    }
    
    public String[] getSequencesForSessions(String sessionName)
    {
    	StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
        
    	// An unknown session yields an empty array, not null.
    	if(stateMgr == null)
    		return new String[0];
    	
        // MMHyperswap sessions always report exactly one sequence, H1-H2.
        if(stateMgr.getCopyRules() instanceof MMHyperswapRules)
        {
            return new String[]{"H1-H2"};
        }
        
        ArrayList<String> sequences = new ArrayList<String>(3);
        for(String sequenceName : stateMgr.getParticipatingSequences())
        {
            // Only participating sequences whose copy rules mark them as hyperswapable are
            // returned.
            if(stateMgr.getCopyRules().getSequence(sequenceName).isHyperswapable())
            {
                sequences.add(sequenceName);
            }
        }
        return sequences.toArray(new String[sequences.size()]);
    }
    
    /**
     * Checks whether the current thread is the async load helper for the given session and sequence.
     * 
     * @return true if the current thread is loading this session and sequence, false otherwise
     */
    public boolean checkForRecursiveLoad(String sessionName, String seqName)
    {    	
    	// True only when the current thread is an AsyncLoadHelper working on the same session and
    	// sequence. A true result identifies a load re-entered from its own helper thread.
    	if(!(Thread.currentThread() instanceof AsyncLoadHelper))
    	{
    		return false;
    	}
    	
    	AsyncLoadHelper helper = (AsyncLoadHelper) Thread.currentThread();
    	
    	if(helper.sequenceName.equals(seqName) && 
    	   helper.sessionName.equals(sessionName))
    	{
    		return true;
    	}
    	
    	return false;	
    }
}
