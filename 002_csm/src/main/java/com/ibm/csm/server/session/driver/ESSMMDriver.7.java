package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.SessionFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCSessionsAndDevicesResult;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * An implementation of {@link MMInterface}, describing how to send that subset
 * of commands to ESS storage.
 */
public class ESSMMDriver extends ESSBaseDriver implements MMInterface { 
    /*==========================================================================================*/	
	public static String getHWCGNameAsHexString(String hwCGName) {
		// A null or empty name is returned unchanged, so callers get back exactly what they
		// passed.
		if (hwCGName == null || hwCGName.equals("")) return hwCGName;
		
		try {
			// Decimal names become hex, for example "12" gives "0xc". Any name that is not a
			// decimal int is returned as it was.
			int ahwCGName = Integer.parseInt(hwCGName);
			return "0x"+Integer.toHexString(ahwCGName);
		} catch (NumberFormatException nfe) {
			return hwCGName;			
		}
	}
    
    /*==========================================================================================*/
    /**
     * This is an attempt to wait for the removal of the session member so that we can retry the start immediately.
     * It uses queryXDCSessionsAndDevices to verify that all of the session members are gone.
     * The first query is done without waiting.
     *     
     * Pairs that are still in the cg after the last query are tagged with an error.
     * 
     * @param pairs the collection of pairs we will be removing from the cg
     * @param cmdTime the command time that we will use for updating the entries if there is a problem.
     * @param additionalMessages will contain the hw message if there was a problem with the remove.
     */    
    private void removePairFromHWCGroup(
    		ArrayList<PairExtended> pairs,
    		Date cmdTime,
    		List<CmdResult> additionalMessages ) {    	
    	String METHOD="removePairFromHWCGroup";
	    CommandResult hwCR = null;

		boolean sequenceDirection = getSequenceDirection();    	

		// The remove session member and now I wait
		try { 
		    hwCR = manageSessionMemberCmd(1, pairs, false, sequenceDirection );
		} catch ( HWException hwe ) {	
			Log.exception(this,METHOD, hwe);
		    for (PairExtended pe : pairs) { 
		    	// All pairs get the hardware return code, but nothing is added to
		    	// additionalMessages in this case.
		    	pe.setNewMsgIDWithHWReturnCode("IWNR2031E",cmdTime,hwe.msgID);
		    }
		    return;
		}
		if ( !hwCR.isSuccessful() ) {
		    for (PairExtended pe : pairs) { 
		    	pe.setNewMsgIDWithHWReturnCode("IWNR2031E",cmdTime,hwCR.getMsgKey());
		    }
		    additionalMessages.add(hwCR);
		    return;
		} 
	
		// Now I am going to wait for the command to go through by doing a queryXDCSessionsAndDevices.		
		SessionFlags sessionFlags = new SessionFlags();
		// Unlike getHWCGNameAsHexString, nothing catches a non-decimal CG name here, and the
		// remove has already been sent.
		int sessionNumber         = Integer.parseInt(getHWCGName());
		String essName            = sourceBox;
		int lssNumber             = sourceLSS;
		int ssid                  = sourceSSID;
		// A false direction makes the query look at the target box, LSS and SSID instead of the
		// source.
		if (!sequenceDirection) {
			essName    = targetBox;
			lssNumber  = targetLSS;	
			ssid       = targetSSID;							
		}
		
		HashMap<Integer,PairExtended> ccaMap = new HashMap<Integer,PairExtended>();
		for ( PairExtended pe : pairs ) { 
			try {
				int cca = ESSHelper.parseCCA(pe.getSourceID());
				// Pairs are keyed by CCA, so if two pairs share a CCA, only the last one is
				// checked.
				ccaMap.put(new Integer(cca), pe);				
			} catch (VolumeBuildException vbe) {
				Log.exception(this,METHOD,vbe);
				// A bad volume ID ends the wait before any query, and no pair is tagged.
				return;
			}
		}

		// get our wait retries counters
        int count      = 0;
        int maxCount   = CSMConfiguration.get("gm.sessionmember.remove.maxPoll", 10);
        // A zero or negative setting falls back to 10.
        if (maxCount <= 0) {maxCount = 10;};  
		int sleepSecs  = CSMConfiguration.get("gm.sessionmember.remove.waitSecs",10); // sleep time in secs
        if (sleepSecs<=0) {sleepSecs = 10;};  
		        
        boolean oneQueryDone = false;
        ArrayList<PairExtended> pairsStillInCG = new ArrayList<PairExtended>();
		// The count only grows before a re-query, so up to maxCount+1 queries run. With the
		// defaults, that is 11 queries and about 100 seconds of sleep.
		while ( count < maxCount ) {

			// wait before every query but the first one
			if (oneQueryDone){
				trace(this,METHOD,"there are still pairs in the cg, going to wait for "+sleepSecs+" seconds and re-query.");
				count++;			
				try {
					Thread.sleep(sleepSecs*1000);
				} catch (InterruptedException e) {
					// After an interrupt, polling goes on with the next query.
					Log.exception(this,METHOD,e);
				}
			}
			Log.info(this,METHOD," XDCQuery - try: " + count + "/" + maxCount);

	        QueryXDCSessionsAndDevicesResult qxdcresult = null;
            try {
            	// look for this CG on the LSS that matches the sequence direction.
            	qxdcresult = hwGetProxy().queryXDCSessionsAndDevices(sessionFlags,sessionNumber,essName,lssNumber,ssid);
            } catch (CSMException csme) {
            	Log.exception(this,METHOD,csme);
            } 
            oneQueryDone = true;
		
            // these errors do not stop this loop (we try again if there was a problem with the hardware)
			if ( qxdcresult == null || !qxdcresult.isSuccessful() ) { 	
				Log.warning(this,METHOD,"There was a problem with queryXDCSessionsAndDevices");
				// A failed query still uses up a retry, because the next pass counts and sleeps.
				continue;
			} 

			if (qxdcresult.isDataNotAccessible()) { 
				Log.warning(this,METHOD,"Data was not accessible in the query xdc sessions and devices");
				continue;
			}

			// look in there for our session.
			QueryXDCSessionsAndDevicesResult.SessionInformation si = qxdcresult.getSessionInformation(sessionNumber);		
			if (si == null) {
				// If the session is gone from the query, this is taken as every member being
				// removed, and nothing is tagged.
				exit(this,METHOD,"No information for this session in the query.");
				return;
			}
			
			// Take out the pairs where the cca is no longer there.
			pairsStillInCG  = new ArrayList<PairExtended>();
			for (Integer cca: ccaMap.keySet()){
				QueryXDCSessionsAndDevicesResult.VolumeMemberInformation vmi = si.getVolumeMember(lssNumber,cca.intValue());
				if ( vmi == null ) {
					trace(this,METHOD,"No information for this volume in the query. Probably removed from the session.");
				} else {
					trace(this,METHOD,"Volume "+cca.intValue()+" on LSS "+lssNumber+" is still in the cg");
					pairsStillInCG.add(ccaMap.get(cca));					
				}
			}
			
			// we are finished.
			if (pairsStillInCG.isEmpty()) return;
		}
		
        // Now tag all pairs that where detected to still be there.
		for ( PairExtended pe : pairsStillInCG ) { 
			Log.warning(this,METHOD,"Timed out on the removal of the session member: "+pe.getSourceID());
			pe.setNewMsgID("IWNR2331E",cmdTime);
		}
    }
	
    /*==========================================================================================*/
    // Remove the flag that relates to the suspended gm sequence
    // this will only work if our sequence is a GMMaster or a GMMaster-Reverse sequence.
 	private void unmarkGMSequenceAsSuspended( ) {
 		String METHOD="unmarkGMSequenceAsSuspended";
 		try {
 			StateMgr sm = StateMgr.getStateMgr(getSessionName());
 			CopyRules rules = sm.getCopyRules();
 	    	Sequence seq = rules.getSequence(sequenceName); 		

 	    	String gmMasterSequence = seq.getRelatedSequence("GM_MASTER_RELATIONSHIP");
 	    	// The two related sequences are cleared one after the other. Any failure is logged and
 	    	// otherwise ignored.
 	    	if (gmMasterSequence != null) sm.setGMLegSuspended(gmMasterSequence, false);  

 	    	String gmMasterReverseSequence = seq.getRelatedSequence("GM_MASTER_REVERSE_RELATIONSHIP");
 	    	if (gmMasterReverseSequence != null) sm.setGMLegSuspended(gmMasterReverseSequence, false);

 		} catch (Exception e) {
 			Log.exception(this,METHOD,e);
 		}
 	}
 	
    /*==========================================================================================*/
    /**
     * Implement the MM specific start from the {@link MMInterface}.
     * Starts all pairs of this driver in the session and sequence.
     */
	@Override
    public CmdResult[] start(CmdFlags flags, String timestamp) throws ControlException {
    	// This starts every pair that this driver owns in its session and sequence.
    	Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
		return start(pairs, flags, timestamp);
    }
    
}
