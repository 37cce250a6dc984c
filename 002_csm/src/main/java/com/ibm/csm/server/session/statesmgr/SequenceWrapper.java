/*
 * Keeps an in-memory SequenceInfo for one sequence of a session and writes each change of its
 * state to the session database through SessionDBCmdHandler. The constructor loads saved values
 * from the database, and recalculate swaps in a freshly queried SequenceInfo while copying over
 * the flags that this class's setters maintain. The setters follow one pattern: work out the new
 * value, update info, persist it, log any database error without undoing the in-memory change, and
 * return whether the value changed. Most mutators and status checks hold infoLock; several plain
 * getters read info without it.
 */
package com.ibm.csm.server.session.statesmgr;

import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SequenceAction;
import com.ibm.csm.common.policy.SequenceOptions;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.policy.status.LessThanTwoPathsStatusMessage;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.progress.Progress;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SequenceInfo.CopyType;
import com.ibm.csm.common.results.query.SequenceInfo.IOSLoadState;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.BackupManager;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.QueryHelper;
import com.ibm.csm.server.session.polling.AutoBackupMonitor;

import java.util.ArrayList;
import java.util.Map;

public class SequenceWrapper {
    
    /**
     * Guards info. Because recalculate replaces the object rather than editing it, the lock is a
     * separate final object and not info itself.
     */
    private final Object infoLock = new Object();
    /**
     * Reassigned by recalculate, so callers holding the result of getSequenceInfo may keep an
     * older instance.
     */
    private SequenceInfo info = null;                        // the short state and health of the sequence
    
    /**
     * Kept so that recalculate can requery pair state and setBaseCopyType can fall back to the
     * sequence options.
     */
    private final Sequence sequence;                          // the original sequence
    /**
     * Key used with the sequence name in every database lookup and update.
     */
    private final String sessionName;
    private final String sequenceName;

    /**
     * productionRole chooses which sequence option gives the default copy type. When copysetCount
     * is zero, only the user-defined CG name is read from the database, and the direction, IOS,
     * GC-only, GM-leg and prevent-flash values stay as SequenceInfo created them.
     */
    public SequenceWrapper(Sequence seq, String sessionName, String productionRole, int copysetCount) {
        String METHOD = "SequenceWrapper";
              
        this.sequence = seq;
        this.sessionName = sessionName;
        this.info = new SequenceInfo(seq, productionRole, sessionName);
        this.sequenceName = seq.name;
        this.info.setBackupSupported(seq.isBackupSupported());
        
       
        try {
	       
	        // The lookups share one try, so a CSMDBException from one skips every later lookup,
	        // including the CG name. The error is logged and construction continues.
	        if (copysetCount > 0)  { 
	        	
		        this.info.setSeqDirection(findSequenceDirection(seq.getName()));
		        // findIOSState can also throw from Enum.valueOf, and this catch does not handle
		        // that.
		        this.info.setIOSLoadState(findIOSState(seq.getName()));
		        this.info.setGcOnlyMode(findSequenceCGOnlyMode(seq.getName()));
		        this.info.setGMLegSuspended(findSequenceGMLegSuspendedState(seq.getName()));
                        this.info.setPreventFlash(findSequencePreventFlash(seq.getName()));
	        }
	        this.info.setUserDefinedCGName(findUserDefinedCGName(seq.getName()));
	        
        	
        } catch (CSMDBException csmdbe) {
        	Log.exception(this, METHOD, csmdbe);
        }
        // findCopyType turns a database error into null, and setBaseCopyType then falls back to
        // the sequence option for productionRole, or "default".
        setBaseCopyType(findCopyType(seq.getName()), productionRole);
    }
    
   
    public void setIOSState(SequenceInfo.IOSLoadState newState){
    	
    	String METHOD = "setIOSState";
    	Log.trace(this, METHOD, sessionName + ' ' + this.sequenceName 
    			+ " to IOSLoadState = " + newState.toString());

    	// The comparison, the update and the database write all run under the lock, so two
    	// concurrent calls cannot interleave their writes.
    	synchronized (this.infoLock) {
    		IOSLoadState oldState = this.info.getIOSLoadState();
    		
    		// An unchanged state returns early, so there is no backup trigger, topology refresh or
    		// database write.
    		if (oldState == newState) {
    			return;
    		}

    		this.info.setIOSLoadState(newState);

    		try {

    			
    			BackupManager.getBackupManager().autoBackupIsNeeded
    			(AutoBackupMonitor.BackupOrRefreshEvent.CHANGE_IOS_LOAD_STATE);
    			Repository.topologyRepo.topologyRefreshIsNeeded
    			(AutoBackupMonitor.BackupOrRefreshEvent.CHANGE_IOS_LOAD_STATE);

    		} catch (Throwable e1) {
    			Log.exception(this, METHOD, e1);
    		}

    		SessionDBCmdHandler db = new SessionDBCmdHandler();
    		try {
    			db.updateIOSLoadState(this.sessionName, this.info.getSequenceName(), newState.toString());
    		} catch (CSMDBException dbe) {
    			Log.exception(this, METHOD, dbe);
    		} finally {
    			try {
                    db.close();
                } catch (CSMDBException e) {
                    Log.exception(this, METHOD, e);
                }
    		}
    	}
    }


    public void setIsIOSConnected(boolean value)
    {
    	synchronized (this.infoLock)
    	{
    		this.info.setIsIOSConnected(value);
    	}
    }

    public boolean isIOSConnected()
    {
    	synchronized (this.infoLock)
    	{
    		return this.info.isIOSConnected();
    	}
    }


    private SequenceInfo.IOSLoadState findIOSState(String sequenceName) throws CSMDBException
    {
    	String value = SessionDBCmdHandler.findIOSLoadState(this.sessionName, sequenceName);
        // Enum.valueOf needs the stored string to match a constant name exactly. An unknown name
        // throws IllegalArgumentException and a null throws NullPointerException.
        return SequenceInfo.IOSLoadState.valueOf(value);
    }

    private String findCopyType(String sequenceName)
    {
        try
        {
            return SessionDBCmdHandler.findCopyType(this.sessionName, sequenceName);
        }
        catch (CSMDBException e)
        {
            // Returning null here makes setBaseCopyType derive the type from the sequence options.
            return null;
        }
    }


    /**
     * Passes an empty production role, so a null or "None" copyType resolves the option under the
     * empty role name first and then under "default".
     */
    public void updateBaseCopyType(String copyType)
    {
        setBaseCopyType(copyType, "");
    }

    /**
     * Switches only between MM and GC. For example, MM with EXTENDED_DISTANCE becomes GC. GC with
     * SYNCHRONOUS becomes MM unless BYPASS_MM_CHECK is also set. Any other base type is left
     * unchanged.
     */
    public void updateBaseCopyType(CmdFlags flags, String productionRole) {

        if (CopyType.MM.toString().equals(getBaseCopyType())) {
            if (flags.isOptionSet(ContinuousCmdOption.EXTENDED_DISTANCE)) {
                setBaseCopyType(CopyType.GC.toString(), productionRole);
            }

        } else if (CopyType.GC.toString().equals(getBaseCopyType())) {  
            if (flags.isOptionSet(ContinuousCmdOption.SYNCHRONOUS) &&    
                ! flags.isOptionSet(ContinuousCmdOption.BYPASS_MM_CHECK)) {  
                setBaseCopyType(CopyType.MM.toString(), productionRole);
            }
        }
    }

    protected void setBaseCopyType(String baseCopyType, String productionRole) {

    	String METHOD = "setBaseCopyType";
    	Log.trace(this, METHOD, sessionName + ' ' + this.sequenceName 
    			+ " to baseCopyType = " + baseCopyType);

    	synchronized (this.infoLock) {  
    		// A real type equal to the current one returns early without a write. A null or "None"
    		// never takes this shortcut, so the derived type is always stored and persisted.
    		if (baseCopyType != null && !baseCopyType.equals("None")) {  
    			if (this.info.getBaseCopyType().equals(baseCopyType)) {
    				return;
    			}
    		}
    		else {  
    			// Tries the role-specific option first and then the one registered as "default".
    			SequenceOptions so = sequence.getSequenceOption(productionRole);
    			if (so == null) {
    				so = sequence.getSequenceOption("default");
    			}
    			baseCopyType = so.getSequenceType();
    		}  


    		// Set before the database write, so memory holds the new type even if persisting
    		// fails.
    		this.info.setBaseCopyType(baseCopyType);

    		SessionDBCmdHandler db = new SessionDBCmdHandler();
    		try {
    			db.updateCopyType(this.sessionName, this.info.getSequenceName(), baseCopyType);
    		} catch (CSMDBException dbe) {
    			Log.exception(this, METHOD, dbe);
    		} finally {
    			try {
                    db.close();
                } catch (CSMDBException e) {
                    Log.exception(this, METHOD, e);
                }
    		}

    	
    		// Moving to GC clears every LessThanTwoPathsStatusMessage that the session's StateMgr
    		// holds for this sequence.
    		if (CopyType.GC.toString().equals(baseCopyType)) {


    			StateMgr sm = StateMgr.getStateMgr(sessionName);
    			if (sm != null && sm.getStatusMessages() != null) {

    				try {
    					// Matches are gathered first and removed in a second loop, so the message
    					// collection is not changed while its values are being iterated.
    					ArrayList<LessThanTwoPathsStatusMessage> statusMsgsToRemove = new ArrayList<LessThanTwoPathsStatusMessage>();
    					for (StatusMessage statusMsg : sm.getStatusMessages().values()) {
    						if (statusMsg instanceof LessThanTwoPathsStatusMessage
    								// Look for all status messages from the same sequence.
    								&& info.getSequenceName().equals(statusMsg.getRolePairName())) {
    							// Create a copy and add to one list.
    							LessThanTwoPathsStatusMessage ltsm = (LessThanTwoPathsStatusMessage) statusMsg;
    							// Removal uses a new message built from the original's session,
    							// role pair name and source box, with null as the last argument,
    							// not the stored instance itself.
    							LessThanTwoPathsStatusMessage ltsm_clone = 
    									new LessThanTwoPathsStatusMessage(ltsm.getSessionName(), ltsm.getRolePairName(),
    											ltsm.getSourceBox(), null);
    							statusMsgsToRemove.add(ltsm_clone);
    						}
    					}

    					for (StatusMessage statusMsg : statusMsgsToRemove) {
    						// Remove the copy we saved.
    						sm.removeStatusMessage(statusMsg);
    					}
    				}
    				catch (Exception e) {

    					// Any failure while clearing messages is logged. The copy type change
    					// already made in memory and in the database stays.
    					Log.exception(this, METHOD, e);
    				}
    			}


    		} 
    	}  
    } 

   
    protected boolean findSequenceDirection(String sequenceName) throws CSMDBException {
        return SessionDBCmdHandler.findSequenceDirection(this.sessionName, sequenceName);
    }


    protected boolean findSequenceCGOnlyMode(String sequenceName) throws CSMDBException {
        return SessionDBCmdHandler.findSequenceCGOnlyMode(this.sessionName, sequenceName);
    }
    
    protected boolean findSequencePreventFlash(String sequenceName) throws CSMDBException {
        return SessionDBCmdHandler.findSequencePreventFlash(this.sessionName, sequenceName);
    }

    protected boolean findSequenceGMLegSuspendedState(String sequenceName) throws CSMDBException {
        return SessionDBCmdHandler.findSequenceGMLegSuspendedState(this.sessionName, sequenceName);
    }

    protected String findUserDefinedCGName(String sequenceName) throws CSMDBException {
        return SessionDBCmdHandler.findUserDefinedCGName(this.sessionName, sequenceName);
    }


    public SequenceInfo getSequenceInfo() {
        return this.info;
    }

    protected boolean areSomeInHardwareCG() {
        return this.info.getNumInHWCG() > 0;
    }
    
    // snapshot, point-in-time, GM and GC copy types are never reported as partially shadowing
    protected boolean areSomeRemoteCopyPairsShadowingButNotAll(boolean inCreatingCopysets) {
        if (this.info.isBaseCopyTypePointInTimeOrSnapshot()) {
            return false;
        }
        
        if (this.info.getBaseCopyType().equals("GM")) {
            return false;
        }
        
        if (this.info.getBaseCopyType().equals("GC")) {
            return false;
        }
        
        return areSomePairsShadowingButNotAll(inCreatingCopysets);
    }
    /**
     * When inCreatingCopysets is true, pairs in the Defined state are taken out of the total. For
     * example, with 10 pairs, Defined "3" and 5 shadowing, activePairs is 7 and the result is
     * true. With 7 shadowing it is false, and with 0 shadowing it is always false.
     */
    protected boolean areSomePairsShadowingButNotAll(boolean inCreatingCopysets) {
        String METHOD = "areSomePairsShadowingButNotAll";
        
        int activePairs = this.info.getTotalNumPairs();
        
        int numInDefined = 0;
        if (inCreatingCopysets) {
	        // Remove ALL pairs in the Defined state from the counts.
        	Map<String, String> counts = PairStateCount.toMap(this.info.getPairStateCount());
        	
        	// Counts are string-valued. A missing "Defined" entry leaves numInDefined at 0, and a
        	// non-numeric entry makes Integer.valueOf throw NumberFormatException.
        	String strCountValue = counts.get("Defined");
        	if (strCountValue != null) {
	        	Integer value = Integer.valueOf(strCountValue);
	        	if (value != null) {
	        		numInDefined = value;
	        	}
        	}

        	Log.trace(this, METHOD, numInDefined + " in Defined state while adding a copyset; removing from calculation.");  
        	activePairs -= numInDefined;
        }
        
        return this.info.getNumShadowing() > 0 && this.info.getNumShadowing() != activePairs;
        
    }



    public boolean isRecoverable() {
        synchronized (this.infoLock) {
            return this.info.isRecoverable();
        }
    }

  
    public boolean isShadowing() {
        synchronized (this.infoLock) {
            return this.info.isShadowing();
        }
    }


    public boolean hasWarnings() {
        synchronized (this.infoLock) {
            return this.info.getNumWarning() > 0;
        }
    }


    public boolean hasErrors() {
        synchronized (this.infoLock) {
            return this.info.getExceptionNum() > 0;
        }
    }


    /**
     * All pairs copying but not all recoverable. For example, 4 shadowing of 4 with 2 recoverable
     * gives true. With zero pairs both counts equal the total, so the result is false.
     */
    public boolean areAllCopyingButNotRecoverable() {
        synchronized (this.infoLock) {
            return this.info.getNumShadowing() == this.info.getTotalNumPairs()
                    && this.info.getRecoverableNum() != this.info.getTotalNumPairs();
        }
    }


    /**
     * True only when neither count reaches the total. For example, 3 of 4 shadowing and 1 of 4
     * recoverable gives true.
     */
    public boolean areNotAllCopyingAndNotAllRecoverable() {
        synchronized (this.infoLock) {
            return this.info.getNumShadowing() != this.info.getTotalNumPairs()
                    && this.info.getRecoverableNum() != this.info.getTotalNumPairs();
        }
    }

    public IOSLoadState getIOSLoadState(){
        return this.info.getIOSLoadState();
    }

    public String getBaseCopyType()
    {
        return this.info.getBaseCopyType();
    }


    public PairStateCount[] getPairStateCount()
    {
        return this.info.getPairStateCount();
    }


    public String getSequenceName() {
        return this.info.getSequenceName();
    }


    public Progress getProgress() {
        return this.info.getProgress();
    }


    /**
     * Returns true only when the queried info differs from the current one. equals decides what
     * counts as a difference.
     */
    public boolean recalculate() {
        synchronized (this.infoLock) {
            SequenceInfo newInfo = QueryHelper.getSessionSequenceInfo(this.sessionName, this.sequence);
            if (!newInfo.equals(this.info)) {

                // These values come from this wrapper's setters, not from the query, so they are
                // copied across to keep the replacement from resetting them. Backup support is
                // taken again from the sequence.
                newInfo.setIOSLoadState(this.info.getIOSLoadState());
                newInfo.setIsIOSConnected(this.info.isIOSConnected());
                newInfo.setGcOnlyMode(this.info.isGcOnlyMode());
                newInfo.setGMLegSuspended(this.info.isGMLegSuspended());
                newInfo.setPreventFlash(this.info.isPreventFlash());
                newInfo.setBackupSupported(this.sequence.isBackupSupported());

                // Direction, base copy type and CG name in the new info stay as the query returned
                // them.
                this.info = newInfo;
                return true;
            }
        }
        return false;
    }

    /**
     * Action 1 toggles the current direction, action 3 sets it to false, and any other action sets
     * it to true. The database is written even when the value does not change. The return value
     * compares against the direction read at the start, for example true to false under action 1
     * returns true.
     */
    public boolean changeDirection(SequenceAction seqAction) {

    	String METHOD = "changeDirection";

    	boolean dirChange = false;

    	// figure out what the new direction should be
    	int action = seqAction.getAction();
    	boolean newDirection = true;
    	boolean oldDirection = this.info.getSeqDirection();
    	if (action == 1) {
    		if (this.info.getSeqDirection() == true) {
    			newDirection = false;
    		} else {
    			newDirection = true;
    		}
    	} else if (action == 3) {
    		newDirection = false;
    	} else {
    		newDirection = true;
    	}

    	// Updated before the database call, so a failed write leaves memory and the database out
    	// of step. The error is only logged.
    	this.info.setSeqDirection(newDirection);

    	SessionDBCmdHandler dbh = null;
    	try
    	{
    		dbh = this.newSessionDBCmdHandler();
    		dbh.updateSequenceDirection(this.info.getSequenceName(),
                this.sessionName, newDirection);
    	}
    	catch (CSMDBException e)
    	{
    		RMLog.log.exception(this, METHOD, e);
    	}
    	finally
    	{
    		if (dbh != null)
    		{
    			try
    			{
    				dbh.close();
    			}
    			catch (CSMDBException e)
    			{
    				RMLog.log.exception(this, METHOD, e);
    			}
    		}
    	}

    	if (newDirection != oldDirection) {
    		dirChange = true;
    	}	
    	return dirChange;
    }


    public boolean isGCOnlyMode() {
        return this.info.isGcOnlyMode();
    }
    
    public boolean isPreventFlash() {
        return this.info.isPreventFlash();
    }


    public boolean isGMLegSuspended() {
        return this.info.isGMLegSuspended();
    }

    /**
     * Action 6 turns GC-only mode on, and action 5 or any other action turns it off. The backup
     * trigger, topology refresh and database write happen only when the value actually changes.
     */
    public boolean setGCOnlyMode(SequenceAction seqAction) {

    	String METHOD = "setGCOnlyMode";
    	Log.entry(this, METHOD, seqAction.toString());
    	synchronized (this.infoLock) {

    	boolean old_gcOnlyMode = this.info.isGcOnlyMode();
    	Log.trace(this, METHOD, "old_gcOnlyMode: " + old_gcOnlyMode);
    	boolean new_gcOnlyMode = false;
    	Log.trace(this, METHOD, "new_gcOnlyMode: " + new_gcOnlyMode);

    	int action = seqAction.getAction();


    	switch (action) {
    	case 5:
    		new_gcOnlyMode = false;
    		break;
    	case 6:
    		new_gcOnlyMode = true;
    		break;
    	}


    	// For example, an old value of true with action 5 gives false, so gcModeChanged is true.
    	boolean gcModeChanged = (new_gcOnlyMode != old_gcOnlyMode);

    	if (gcModeChanged) {

    		this.info.setGcOnlyMode(new_gcOnlyMode);

    		try {
            	// A failed notification is logged and does not stop the database write below.
            	BackupManager.getBackupManager().autoBackupIsNeeded
                (AutoBackupMonitor.BackupOrRefreshEvent.ROLE_PAIR_TYPE_CHANGE);
            	Repository.topologyRepo.topologyRefreshIsNeeded
                (AutoBackupMonitor.BackupOrRefreshEvent.ROLE_PAIR_TYPE_CHANGE);
            } catch (Exception e1) {
                Log.exception(this, METHOD, e1);
            }


    		SessionDBCmdHandler dbh = null;
    		try {		
    			dbh = this.newSessionDBCmdHandler();
    			dbh.updateSequenceGCOnlyMode(this.info.getSequenceName(), this.sessionName, new_gcOnlyMode);
    		}
    		catch (CSMDBException e) {

    			RMLog.log.exception(this, METHOD, e);

    		} finally {
    			if (dbh != null) {
    				try {
    					dbh.close();

    				}
    				catch (CSMDBException e) {

    					RMLog.log.exception(this, METHOD, e);
    				}
    			}
    		}
    	}

    	return gcModeChanged;  
    	}

    }

    /**
     * Action 13 sets prevent-flash and any other action, including 14, clears it. Unlike GC-only
     * mode, a change here triggers no backup or topology refresh.
     */
    public boolean setPreventFlash(SequenceAction seqAction) {

        String METHOD = "setPreventFlash";

        Log.entry(this, METHOD, seqAction.toString());
        synchronized (this.infoLock) {

        boolean old_preventflash = this.info.isPreventFlash();
        Log.debug(this, METHOD, "old_preventflash: " + old_preventflash);
        boolean new_preventflash = false;
        
        int action = seqAction.getAction();

        switch (action)
        {
            case 13:
                new_preventflash = true;
                break;
            case 14:
                new_preventflash = false;
                break;
        }

        Log.debug(this, METHOD, "new_preventflash: " + new_preventflash);
        boolean preventFlashChanged = (new_preventflash != old_preventflash);

        // Nothing is written when the value is unchanged.
        if (preventFlashChanged)
        {
            this.info.setPreventFlash(new_preventflash);

            SessionDBCmdHandler dbh = null;

            try
            {
                dbh = this.newSessionDBCmdHandler();
                dbh.updateSequencePreventFlash(this.info.getSequenceName(), this.sessionName, new_preventflash);
            }
            catch (CSMDBException e)
            {
                RMLog.log.exception(this, METHOD, e);
            } finally
            {
                if (dbh != null)
                {
                    try
                    {
                        dbh.close();
                    }
                    catch (CSMDBException e)
                    {
                        RMLog.log.exception(this, METHOD, e);
                    }
                }
            }
        }

        return preventFlashChanged;
        }
    }


    /**
     * Action 10 marks the GM leg suspended and any other action, including 9, clears it. Memory
     * and the database are updated only when the flag changes.
     */
    public boolean setGMLegSuspended(SequenceAction seqAction) {

    	String METHOD = "setGMLegSuspended";
    	Log.entry(this, METHOD, seqAction.toString());
    	synchronized (this.infoLock) {

    	boolean old_gmLegSuspended = this.info.isGMLegSuspended();
    	Log.trace(this, METHOD, "old_gmLegSuspended: " + old_gmLegSuspended);
    	boolean new_gmLegSuspended = false;
    	Log.trace(this, METHOD, "new_gmLegSuspended: " + new_gmLegSuspended);

    	int action = seqAction.getAction();


    	switch (action) {
    	case 9:
    		new_gmLegSuspended = false;
    		break;
    	case 10:
    		new_gmLegSuspended = true;
    		break;
    	}


    	boolean gmLegSuspendedChanged = (new_gmLegSuspended != old_gmLegSuspended);

    	if (gmLegSuspendedChanged) {

    		this.info.setGMLegSuspended(new_gmLegSuspended);

    		SessionDBCmdHandler dbh = null;
    		try {		
    			dbh = this.newSessionDBCmdHandler();
    			dbh.updateSequenceGMLegSuspended(this.info.getSequenceName(), this.sessionName, new_gmLegSuspended);
    		}
    		catch (CSMDBException e) {
    			RMLog.log.exception(this, METHOD, e);

    		} finally {
    			if (dbh != null) {
    				try {
    					dbh.close();
    				}
    				catch (CSMDBException e) {
    					RMLog.log.exception(this, METHOD, e);
    				}
    			}
    		}
    	}

    	return gmLegSuspendedChanged;  
    	}

    }

    /**
     * The name is written to the database on every call, even when it is unchanged. It runs
     * without infoLock.
     */
    public boolean changeSequenceUserDefinedCGName(String newCGName) {

    	String METHOD = "changeSequenceUserDefinedCGName";
    	boolean cgNameChange = false;
    	String oldCGName = info.getUserDefinedCGName();

    	// an empty name clears the user-defined CG name
    	if ( newCGName != null && newCGName.equalsIgnoreCase("") )  
    		newCGName = null;

    	this.info.setUserDefinedCGName(newCGName);

    	SessionDBCmdHandler dbh = null;
    	try
    	{
    		dbh = this.newSessionDBCmdHandler();
    		dbh.updateUserDefinedCGName(this.sessionName, this.info.getSequenceName(), newCGName);
    	}
    	catch (CSMDBException e)
    	{
    		RMLog.log.exception(this, METHOD, e);
    	}
    	finally
    	{
    		if (dbh != null)
    		{
    			try
    			{
    				dbh.close();
    			}
    			catch (CSMDBException e)
    			{
    				RMLog.log.exception(this, METHOD, e);
    			}
    		}
    	}	
    	
    	// Null-aware comparison of the new and old names. null to null is no change, "A" to "A" is
    	// no change, "A" to null is a change, and "" with an old null becomes null, so no change.
    	if (newCGName != null) {
    		if (newCGName.equals(oldCGName) == false)
    			cgNameChange = true;
    	}  else if (oldCGName != null) {
    		cgNameChange = true; 
    	}
    	return cgNameChange;
    }


    /**
     * Factory used by the direction, GC-only, prevent-flash, GM-leg and CG-name writers, so a
     * subclass can supply its own handler. setIOSState and setBaseCopyType construct
     * SessionDBCmdHandler directly instead.
     */
    protected SessionDBCmdHandler newSessionDBCmdHandler()
    {
        return new SessionDBCmdHandler();
    }
    
    public boolean isHSCmdAvailable(){
    	// Reads the IOS load state without infoLock. This is an exact match on one state, so
    	// HS_Capable alone does not satisfy it.
    	return getIOSLoadState() == IOSLoadState.HS_Cmd_Available;
	}
    
    public boolean isHSCapable() {
        return getIOSLoadState()==IOSLoadState.HS_Capable;
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // infoLock prints as the lock object's default string, which tells instances apart but
        // shows no state.
        return "SequenceWrapper [infoLock=" + this.infoLock + ", info=" + this.info + ", sequence=" + this.sequence + ", sessionName="
                + this.sessionName + ", sequenceName=" + this.sequenceName + "]";
    }

}
