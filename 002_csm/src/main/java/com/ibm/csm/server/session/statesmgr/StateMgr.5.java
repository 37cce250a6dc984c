package com.ibm.csm.server.session.statesmgr;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.communication.SessionRPOAlertEvent;
import com.ibm.csm.common.hw.base.svc.SVCFCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.OpenSwapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.XIVHyperSwapOptions;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.common.policy.status.LessThanTwoPathsStatusMessage;
import com.ibm.csm.common.policy.status.OpenswapDisabledMessage;
import com.ibm.csm.common.policy.status.RPOSevereThresholdStatusMessage;
import com.ibm.csm.common.policy.status.RPOWarningThresholdStatusMessage;
import com.ibm.csm.common.policy.status.RpoLaggingMessage;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.policy.status.WaitingForInitialCopyStatusMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.common.results.query.SessionAttributes;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.common.results.query.XIVSequenceSpecifics;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.openswap.OpenSwapSequenceEngine;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.HyperswapSequenceEngine;
import com.ibm.csm.server.session.NonApplicableSequenceEngine;
import com.ibm.csm.server.session.SwapEngine;
import com.ibm.csm.server.session.XIVHyperswapSequenceEngine;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.driver.ESSMMDriver;
import com.ibm.csm.server.session.polling.ProgressMonitor;
import com.ibm.csm.server.session.zos.ZOSConnectionFinder;
import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Monitors state information for the session
 */
public class StateMgr implements SessionStateManager, StateChangeEventListener {

    private String sessionName;
    private CopyRules copyRules;
    /**
     * Keyed by sequence name.
     */
    private ConcurrentHashMap<String, SequenceWrapper> sequences = new ConcurrentHashMap < String, SequenceWrapper >();
    /**
     * Keyed by status message ID, holding one message per ID. Compound updates lock on this table.
     */
    private Hashtable<String, StatusMessage> statusMessages = new Hashtable<String, StatusMessage>();
    /**
     * Iterated without a lock in addStatusMessage.
     */
    private ArrayList<ProgressMonitor> progressMonitors = new ArrayList<ProgressMonitor>();
    /**
     * One engine per sequence name, replaced when the options call for another type.
     */
    private Hashtable<String, SwapEngine> swapEngines = new  Hashtable<String, SwapEngine>();
    
    private SessionInfoBuilder infoBuilder;
    
    public SessionAttributes getSessionAttributes() {
    	
    	String METHOD = "getSessionAttributes";
    	SessionAttributes sa = new SessionAttributes();

    	if (isXIVRemoteSessionType() ){
    		
    		String h1CG = null;
        	Element h1PoolElement = null;
        	String h2CG = null;
        	Element h2PoolElement = null;
    		
	    	Collection<DriverLocal> drivers = Repository.driver.findDriverLocalsBySession(sessionName);
	    	
	    	if ( drivers != null && ! drivers.isEmpty() ) {
	    		// Only the first driver is read; all XIV attributes come from it.
	    		DriverLocal driver = drivers.iterator().next();
	    		DriverControl control = (DriverControl)driver.getCgInfo();
	    		
	    		SequenceSpecifics ss = null;

	    		// A failure here is logged and leaves ss null, so all four attributes stay null.
	    		try {
	    			ss = control.getSequenceSpecifics();
	    		} catch (ControlException e) {
	    			Log.exception(this, METHOD, e);
	    		}
	    		
	    		if ( ss instanceof XIVSequenceSpecifics ) {
	    			
	    			XIVSequenceSpecifics xivss = (XIVSequenceSpecifics)ss;
	    			h1CG = simplifyXIVCGName(driver.getHwConsistencyGroupName());
	            	h1PoolElement = xivss.getH1Pool();
	            	h2CG = simplifyXIVCGName(driver.getSecondaryCGName());
	            	h2PoolElement = xivss.getH2Pool();
	    		}
	    	}
	    	
	    	// All four keys are always set, with null values when no driver or specifics were
	    	// found.
	    	sa.put(SessionAttributes.Attribute.h1CG, new SessionAttributes.Value(h1CG));
	    	sa.put(SessionAttributes.Attribute.h1Pool, new SessionAttributes.Value(h1PoolElement));
	    	sa.put(SessionAttributes.Attribute.h2CG, new SessionAttributes.Value(h2CG));
	    	sa.put(SessionAttributes.Attribute.h2Pool, new SessionAttributes.Value(h2PoolElement));
	    	
	    	return sa;
    	}
    	else if ( isSVCSessionType() ) {
    		
    		final String SVC_MM_CONTROL_CLASS = "SVCMM";
	        final String SVC_GM_CONTROL_CLASS = "SVCGM";
	        final String SVC_FC_CONTROL_CLASS = "SVCFC";
	        
    		String hwCG = null;
    		int copyType = -1;
    		
	    	Collection<DriverLocal> drivers = Repository.driver.findDriverLocalsBySession(sessionName);
	    	
	    	if ( drivers != null && ! drivers.isEmpty() ) {
	    		
	    		// The last non-FlashCopy name wins; a FlashCopy name is kept only when it came
	    		// first and no non-FlashCopy name followed it.
	    		for ( DriverLocal driver : drivers ) {
	    			
	    			String name = driver.getHwConsistencyGroupName();
	    			
	    			if ( name != null && ! name.equals("") ) {
	    			
	    				String controlClass = driver.getControlClass();
	    			
	    				// Copy type codes are 3 for SVCMM, 2 for SVCGM and 4 for SVCFC. -1 means
	    				// no known class, which yields a null name.
	    				if ( controlClass.equals(SVC_MM_CONTROL_CLASS) ) {
	    					copyType = 3;
	    				}
	    				if ( controlClass.equals(SVC_GM_CONTROL_CLASS) ) {
	    					copyType = 2;
	    				}
	    				if ( controlClass.equals(SVC_FC_CONTROL_CLASS) ) {
	    					copyType = 4;
	    				}
	    			
	    				// The first consistency group name found is used
	    				if ( hwCG == null ) {
	    					hwCG = simplifySVCCGName(name, copyType);
	    				} else {
	    					// This assumes that a FlashCopy CG name is always different from the Remote Copy CG name
	    					// Favor the Remote Copy names
	    					if ( copyType != 4 ) {
	    						hwCG = simplifySVCCGName(name, copyType);
	    					}
	    				}
	    			}
	    		}
	    	}
	    	
	    	sa.put(SessionAttributes.Attribute.hwCG, new SessionAttributes.Value(hwCG));
	    	
	    	return sa;
    	}
		
    	// Other session types get an empty attribute set.
    	return sa;	
    }

    /**
     * A null or empty name gives null rather than a parsed name.
     */
    private String simplifyXIVCGName(String name) {
    	if ( name != null && ! name.equals("") ) {
    		return XIVConsistencyGroup.parse(name).getCGroupName();
    	} else {
    		return null;
    	}
		
	}

    /**
     * Returns null for copy type -1 or when parsing fails; parse errors of any kind are logged,
     * not thrown.
     */
    private String simplifySVCCGName(String name, int copyType) {
	
    	if ( copyType == -1 ) {
    		return null;
    	}

    	String cgname = null;

    	try {
    		if ( copyType == 4 ) {
    			cgname = SVCFCConsistencyGroup.parseConsistencyGroup(name).getConsistencyGroupName();
    		} else {
    			cgname = SVCRemoteCopyConsistencyGroup.parseConsistencyGroup(name, copyType).getConsistencyGroupName();
    		}
    	} catch (Throwable t) {
    		Log.exception(this, "simplifySVCCGName() - Unexpected exception occurred parsing consistency group", t);
    	}

    	return cgname;
	}

    public boolean isXIVRemoteSessionType() {

    	String name = copyRules.getShortName();
    	// The constant comes first so a null short name gives false.
    	return ("MMXIV".equals(name) || "GMXIV".equals(name) || "MT_MM_GM_XIV".equals(name) );
    }
    
    private boolean isSVCSessionType() {
    	// Builds a full session overview on each call.
    	return getSessionOverview().containsSVCCopySets();
    }
    
    private boolean isEssSessionType() {
    	// True if any hardware type is ESS, DS8000 or DS6000.
    	final String hw[] = getHwTypes();
    	
    	for (int j = 0 ; j < hw.length ; j++) {
    		if ( hw[j].equals("ESS") || hw[j].equals("DS8000") || hw[j].equals("DS6000") ) {
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Save the specified severe status message and recalculate the overall
     * status.
     * @param statusMessage
     */
    public void addSevereStatusMessage(StatusMessage statusMessage) {
        addStatusMessage(statusMessage);
        // The overview event is thrown only when setStatus() returns true. addStatusMessage has
        // already thrown an info event, so a second one follows in that case.
        if (setStatus()) {
            throwSessionInfoEvent();
            throwSessionOverviewEvent();
        }
    }
    
    /**
     * Remove existing status message and calculate the overall status.
     * @param statusMessage
     */
    public void removeSevereStatusMessage(StatusMessage statusMessage) {
        removeStatusMessage(statusMessage);
        if (setStatus()) {
            throwSessionInfoEvent();
            throwSessionOverviewEvent();
        }
    }
    
    /**
     * Save the status message so clients can determine that something
     * requires attention.
     */
    public void addStatusMessage(StatusMessage statusMessage) {
        addStatusMessage(statusMessage, false);
    }
    
    /**
     * Save the status message so clients can determine that something
     * requires attention.
     *
     * @param statusMessage
     */
    public void addStatusMessage(StatusMessage statusMessage, boolean updateIfExists) {
        String METHOD = "addStatusMessage";
        
        // A null message or a null ID is logged and ignored.
        if (statusMessage == null) {
            Log.warning(this, METHOD, "Status message specified was null");
            return;
        }
        
        if (statusMessage.getStatusMsgID() == null) {
            Log.warning(this, METHOD, "The role pair or ID for the status message was null");
            return;
        }

        // The lookup, duplicate check and put below must happen as one step; holding the table's
        // lock keeps another thread from storing a message for the same ID in between.
        synchronized (statusMessages) {
            
            StatusMessage currMsg = statusMessages.get(statusMessage.getStatusMsgID());
            ArrayList<CmdResult> results = new ArrayList<CmdResult>();

            // check for duplicate messages ...
            // A message with the same key for the same ID is kept unless an update is requested

            if (currMsg != null) {
                // For a path warning the key alone does not show whether the content changed, so a
                // different LSS pairing list forces replacement. If the new message is of another
                // type the cast fails, the error is logged, and the normal duplicate check
                // applies.
                if ( currMsg instanceof LessThanTwoPathsStatusMessage ) {
                    try {
                        LessThanTwoPathsStatusMessage existingltps = (LessThanTwoPathsStatusMessage) currMsg;
                        LessThanTwoPathsStatusMessage newltps = (LessThanTwoPathsStatusMessage) statusMessage;
                        boolean sameList = existingltps.isSameLSSPairingList(newltps.getLssPairs());
                        if (!sameList) {
                            updateIfExists = true;
                        }
                    } catch (Throwable e) {
                        Log.exception(this, METHOD, e);
                    }
                }
                
                // One message is kept per ID. A message with the same key, compared ignoring case,
                // is dropped with no alert, log or event unless an update was requested.
                if (currMsg.getMsgKey().equalsIgnoreCase(statusMessage.getMsgKey()) && !updateIfExists) {
                    exit(this, METHOD, "Message already exists on rolepair " + statusMessage.toString());
                    return;
                }
            }
            
            trace(this, METHOD, "status message will be added. "+ statusMessage.toString());
            statusMessages.put(statusMessage.getStatusMsgID(), statusMessage);
        }
        
        // Runs outside the lock. Monitors whose sequence name equals the message's role pair name
        // restart rate discovery.
        for (ProgressMonitor pm : progressMonitors) {
            if (pm.getSequenceName().equals(statusMessage.getRolePairName())) {
                pm.startRateDiscovery();
            }
        }
        
        // issue optional alerts
        if (statusMessage instanceof RPOWarningThresholdStatusMessage ||
                statusMessage instanceof RPOSevereThresholdStatusMessage ||
                statusMessage instanceof RpoLaggingMessage) {
            EventService.postEvent(
                    new SessionRPOAlertEvent(statusMessage.isSevere(), statusMessage.getSessionName(), statusMessage.getRolePairName(), statusMessage.getThresholdLevel()));
        }
        
        // log an event
        Log.message(this, METHOD, statusMessage);

        // throw an info event so clients can refresh
        throwSessionInfoEvent();
    }
    
    /**
     * Iterate over the console messages provided and log them.
     *
     * @param consoleMessages
     */
    private void printConsoleMessages(ArrayList<CmdResult> consoleMessages) {
        String METHOD = "printConsoleMessages";
        
        if ((consoleMessages != null) && !consoleMessages.isEmpty()) {
            for (CmdResult result : consoleMessages) {
                Log.message(this, METHOD, result);
            }
        }
    }
    
    /**
     * Check for StatusMessages indicating the first pass poller is running
     *
     * @return
     */
    public boolean isFirstPassPollerRunning() {
        String METHOD = "isFirstPassPollerRunning";
        entry(this, METHOD);
        
        boolean pollerRunning = false;
        
        synchronized (statusMessages) {
            for (StatusMessage currMsg : statusMessages.values()) {
                if (currMsg instanceof WaitingForInitialCopyStatusMessage) {
                    pollerRunning = true;
                    break;
                }
            }
        }
        
        exit(this, METHOD, "pollerRunning: " + pollerRunning);
        
        return pollerRunning;
    }
    
    /**
     * Clear current status messages.
     */
    public void clearStatusMessages() {
        RMLog.log.entry(this, "clearStatusMessages");
        synchronized (statusMessages) {
            statusMessages.clear();
        }
        RMLog.log.exit(this, "clearStatusMessages");
    }
    
    /**
     * Clear the specified status message
     *
     * @param statusMessage
     */
    public void removeStatusMessage(StatusMessage statusMessage) {
        String METHOD = "removeStatusMessage";
        if (statusMessage == null) {
            Log.warning(this, METHOD, "Status message specified was null");
            return;
        }
        if (statusMessage.getStatusMsgID() == null) {
            Log.warning(this, METHOD, "The role pair for the status message was null");
            return;
        }
        
        synchronized (statusMessages) {
            StatusMessage tmpMsg = statusMessages.get(statusMessage.getStatusMsgID());
            // Removes only when the stored message has the same key, compared case-sensitively
            // here unlike the duplicate check in addStatusMessage; a message for the same ID with
            // another key is left in place.
            if (tmpMsg == null || !tmpMsg.getMsgKey().equals(statusMessage.getMsgKey())) {
                return;
            }
            trace(this, METHOD, statusMessage.toString());
            statusMessages.remove(statusMessage.getStatusMsgID());
        }
        // Status is recalculated and an info event thrown after every removal, whatever
        // setStatus() returns.
        setStatus();
        throwSessionInfoEvent();
    }
    
    /**
     * Get the status message for the specified key.
     *
     * @param sequenceName
     * @return
     */
    public StatusMessage getStatusMessage(String sequenceName) {
        // The sequence name is used as the status message ID.
        if (null == sequenceName) {
            return null;
        }
        
        StatusMessage statusMessage = null;
        synchronized (statusMessages) {
            statusMessage = statusMessages.get(sequenceName);
        }
        
        // Falls back to a generated openswap-disabled message. It is a new instance on each call
        // and is never stored.
        if (statusMessage == null) {
            statusMessage = getStatusMessageForOpenSwapDisabled(sequenceName);
        }
        
        return statusMessage;
    }
    
    private StatusMessage getStatusMessageForOpenSwapDisabled(String sequenceName) {
        
        OpenswapDisabledMessage message = null; // assume null statusMessage - only return a message if needed
        
        if (isOpenSwapManagedButDisabled()) {
            message = new OpenswapDisabledMessage();
        }
        
        return (StatusMessage) (Object) message;
    }
    
    public void updatePathWarningStatus() {
    	updatePathWarningStatus(false);
    }
    
    /**
     * Checks paths on the boxes that currently act as source for active Metro Mirror sequences.
     * queryHw false only checks for a single path; true refreshes the path configuration from
     * hardware.
     */
    public void updatePathWarningStatus(boolean queryHw) {
        String METHOD = "updatePathWarningStatus";
        
        // Any failure while collecting boxes ends the update with no box checked.
        try {
            DriverLocal driver;
            
            // A set, so each box is checked once even when many drivers share it.
            HashSet<String> sourceBoxes = new HashSet<String>();
            
            for (DriverLocal d : Repository.driver.findDriverLocalsBySession(sessionName)) {
                driver = d;
                
                if (driver.getCgInfo() instanceof ESSMMDriver) {
                    ESSMMDriver essmmdriver = (ESSMMDriver) driver.getCgInfo();
                    String seqName = essmmdriver.getSequenceName();
                    
                    // Only sequences that are participating, shadowing and in MM mode count.
                    // Direction true picks the source box, false the target box.
                    if( isSequenceParticipating(seqName) && isSequenceShadowing(seqName) && isRolePairInMMMode(seqName)){
                        boolean direction = getStateMgr(essmmdriver.getSessionName()).getSequenceInfo(essmmdriver.getSequenceName()).getSeqDirection();
                        if (direction)
                            sourceBoxes.add(essmmdriver.getSourceBox());
                        else
                            sourceBoxes.add(essmmdriver.getTargetBox());
                    }
                }
            }
            
            ESSMgrInterface hwProxy = (ESSMgrInterface) CSM.getEssHwMgr();
            // With no ESS hardware manager, nothing is checked.
            if (hwProxy != null) {
                for (String sourceBox : sourceBoxes.toArray(new String[sourceBoxes.size()])) {
                    // A failure on one box is logged and the remaining boxes are still checked.
                    try {
                    	if ( ! queryHw ) {
                    		hwProxy.checkForSinglePathCondition(sourceBox);
                    	} else {
                    		hwProxy.refreshPathConfiguration(sourceBox);
                    	}
                    } catch (CSMException e) {
                        Log.exception(this, METHOD, e);
                    }
                }
            }
            
        } catch (Throwable e) {
            Log.exception(this, METHOD, e);
        }
    }

    /**
     * Update path warning status for the given sequence and direction
     */
    public void updatePathWarningStatus(String sequenceName, boolean direction) {
        // There is no participating or shadowing filter here; the direction comes from the caller.
        String METHOD = "updatePathWarningStatus";
        
        try {
            DriverLocal driver;
            
            HashSet<String> sourceBoxes = new HashSet<String>();
            
            for (DriverLocal d : Repository.driver.findDriversBySequence(sequenceName, sessionName)) {
                driver = d;
                
                if (driver.getCgInfo() instanceof ESSMMDriver) {
                    ESSMMDriver essmmdriver = (ESSMMDriver) driver.getCgInfo();
                    
                    if (direction)
                        sourceBoxes.add(essmmdriver.getSourceBox());
                    else
                    	sourceBoxes.add(essmmdriver.getTargetBox());
 
                }
            }
            
            ESSMgrInterface hwProxy = (ESSMgrInterface) CSM.getEssHwMgr();
            if (hwProxy != null) {
                for (String sourceBox : sourceBoxes.toArray(new String[sourceBoxes.size()])) {
                    try {
                        hwProxy.checkForSinglePathCondition(sourceBox);
                    } catch (Throwable e) {
                        Log.exception(this, METHOD, e);
                    }
                }
            }
        } catch (Throwable e) {
            Log.exception(this, METHOD, e);
        }
    }

    private boolean isOpenSwapManagedButDisabled() {
        
        // Only the Prepared state can report swap as disabled.
        if (!"Prepared".equals(getState())) {
            // If session is in any state other than "Prepared", we cannot say swap is disabled
            return false;
        }
        
        Map<String, Options> options = getCopyRules().getOptions();
        
        OpenSwapOptions openswapOptions = (OpenSwapOptions) options.get("OPENSWAP");
        if (null == openswapOptions) {
            // If no openswap options, then openswap is never managed
            return false;
        }
        
        return openswapOptions.isOpenswapManaged() && openswapOptions.isOpenswapDisabled() ;
    }
    
    /**
     * Get specific information for the specified sequence
     *
     * @param sequenceName
     * @return
     */
    public SequenceInfo getSequenceInfo(String sequenceName) {
        if (null != sequenceName) {
            SequenceWrapper seqWrapper = sequences.get(sequenceName);
            if (null != seqWrapper) {
                return seqWrapper.getSequenceInfo();
            }
        }
        return null;
    }

    /**
     * Get the basecopytype of the given sequencename.
     *
     * @param sequenceName
     * @return
     */
    public String getSequenceBaseCopyType(String sequenceName) {
        if (null == sequenceName) {
            return null;
        }
        SequenceWrapper sw = sequences.get(sequenceName);
        if (sw != null) {
            return sequences.get(sequenceName).getBaseCopyType();
        } else {
            return null;
        }
    }

    /**
     * Check if sequence is in GC mode
     */
    public boolean isSequenceGCModeOnly(String sequenceName) {
        // A null name throws, since ConcurrentHashMap rejects null keys.
        SequenceWrapper seqW = sequences.get(sequenceName);
        if (seqW != null) {
            return sequences.get(sequenceName).isGCOnlyMode();
        } else {
            return false;
        }
    }
    
    /**
     * Check if sequence has GM leg suspended
     */
    public boolean isSequenceGMLegSuspended(String sequenceName) {
        // There is no null check, so sequenceName must name a known sequence.
        return sequences.get(sequenceName).isGMLegSuspended();
    }
    
    /**
     * Return true if the prevent-flash option is set.
     * 
     * @param sequenceName
     * @return
     */
    public boolean isSequencePreventFlash(String sequenceName) {
    	SequenceWrapper seqW = sequences.get(sequenceName);
        if (seqW != null) {
            return sequences.get(sequenceName).isPreventFlash();
        } else {
            return false;
        }
    }

    /**
     * Check whether the named sequence is participating
     *
     * @return
     */
    public boolean isSequenceParticipating(String sequenceName) {
        // Builds the participating list on each call and searches it linearly.
        ArrayList<String> partSeq = getParticipatingSequences();
        return partSeq.contains(sequenceName);
    }

    
    /**
     * Build a session overview object for this session.
     */
    public SessionOverview getSessionOverview() {
        return infoBuilder.buildSessionOverview();
    }

    /**
     * Picks the swap engine for a sequence in this order: OPENSWAP, XIV HyperSwap, z/OS HyperSwap,
     * hardened freeze, then not applicable. A cached engine of the chosen type is reused;
     * otherwise it is replaced.
     */
    public SwapEngine getSwapEngine(String sequenceName) {
        
        SwapEngine se = swapEngines.get(sequenceName);
        
        CopyRules cr = getCopyRules();
        // This fallback engine is returned but not cached, so the next call builds another.
        if (cr == null) {
            RMLog.log.exit(this, "getSwapEngine", "ERROR: CopyRules is NULL");
            return new NonApplicableSequenceEngine(sessionName, sequenceName);
        }
        
        Sequence seq = cr.getSequence(sequenceName);
        if (seq == null) {
            RMLog.log.exit(this, "getSwapEngine", "ERROR: Sequence not found: " + sequenceName);
            return new NonApplicableSequenceEngine(sessionName, sequenceName);
        }
        
        Hashtable<String, Options> sessOptions = cr.getOptions();
        
        if (seq.isHyperswapable()) {
            
            Options option = sessOptions.get("OPENSWAP");
            
            if (option != null) {
                OpenSwapOptions openoption = (OpenSwapOptions) (Object) option;
                if (openoption.isSet()) {
                    if ((se != null) && (se instanceof OpenSwapSequenceEngine))
                        return se;
                    else {
                        OpenSwapSequenceEngine osse = new OpenSwapSequenceEngine(sessionName, sequenceName);
                        // The new engine is stored in the map before the old one is shut down and
                        // before the new one is initialized.
                        swapEngines.put(sequenceName, (SwapEngine) osse);
                        if (se != null)
                            se.shutdown();
                        osse.initialize();
                        return osse;
                    }
                }
            }
            
            option = sessOptions.get("XIVHYPERSWAP");
            
            // The session-wide option is tried first, then a per-sequence key formed by appending
            // the sequence name, so a sequence named S1 is looked up as XIVHYPERSWAPS1.
            if ((option == null) ) {
                option = sessOptions.get("XIVHYPERSWAP" + sequenceName);
            }
            
            // The mere presence of the option selects the XIV engine; isSet() is not consulted
            // here, unlike for OPENSWAP.
            if ((option != null) ) {
                XIVHyperSwapOptions xivswapoption = (XIVHyperSwapOptions) (Object) option;

                if ((se != null) && (se instanceof XIVHyperswapSequenceEngine)) {
                    return se;
                }
                else {
                    XIVHyperswapSequenceEngine osse = new XIVHyperswapSequenceEngine(sessionName, sequenceName);
                    swapEngines.put(sequenceName, (SwapEngine) osse);
                    if (se != null)
                        se.shutdown();
                    osse.initialize();
                    return osse;
                }
            }
            
            option = sessOptions.get("HYPERSWAP");
            
            if ((option == null) ) {
                option = sessOptions.get("HYPERSWAP" + sequenceName);
            }
            
            // True for MMHyperswapRules sessions even when no HYPERSWAP option exists.
            boolean isZOSHyperSwap = isZOSHyperSwap(option);
            
            // Without a z/OS HyperSwap manager this falls through to the hardened freeze check.
            if ((isZOSHyperSwap && (CSM.getZoshm() != null))) {
                
                if ((se != null) && (se instanceof HyperswapSequenceEngine)) {
                    return se;
                }
                else {
                    HyperswapSequenceEngine hse = new HyperswapSequenceEngine(sessionName, sequenceName);
                    swapEngines.put(sequenceName, (SwapEngine) hse);
                    if (se != null)
                        se.shutdown();
                    hse.initialize();
                    return hse;
                }
            }
        }
        
        // Also reached by sequences that are not hyperswappable or matched no swap option above. A
        // set hardened freeze option gives a HyperSwap engine only while the session's sysplex
        // connection is to z/OS.
        if (CSM.getZoshm() != null) {
            
            ZOSHardenedFreezeOption hfOpt = CSM.getZoshm().getHardenedFreezeOptions(this, sequenceName);
            
            if (  hfOpt != null && hfOpt.isSet()) {
                IZOSConnectionMonitor zConn = ZOSConnectionFinder.findZOSConnectionForSessionBySysplex(getSessionName(), this, sequenceName);
                boolean isZOS = ZOSUtility.isConnectedTozOS(zConn);
                
                if (isZOS) {
                    if ((se != null) && (se instanceof HyperswapSequenceEngine))
                        return se;
                    else {
                        HyperswapSequenceEngine hse = new HyperswapSequenceEngine(sessionName, sequenceName);
                        swapEngines.put(sequenceName, (SwapEngine) hse);
                        if (se != null)
                            se.shutdown();
                        hse.initialize();
                        return hse;
                    }
                }
            }
        }
        
        // Unlike the other branches, a replaced engine is not shut down here and the new one is
        // not initialized.
        if ((se != null) && (se instanceof NonApplicableSequenceEngine))
            return se;
        else {
            NonApplicableSequenceEngine nase = new NonApplicableSequenceEngine(sessionName, sequenceName);
            swapEngines.put(sequenceName, nase);
            return nase;
        }
    }
    
    /**
     * True when the copy rules are MMHyperswapRules, or when the given option is set. The option
     * must be a HyperswapOptions.
     */
    public boolean isZOSHyperSwap(Options option) {
        boolean basicHS = (Object) getCopyRules() instanceof MMHyperswapRules;
        
        boolean zosHS = false;
        
        if (option != null) {
            HyperswapOptions hyperoption = (HyperswapOptions) option;
            zosHS = hyperoption.isSet();
        }
        
        return zosHS || basicHS;
    }
}
