/*
 * Works out, for a session with two sites and the sequences H1-H2, H1-I2 and H2-I2, which
 * confirmation prompts a named command should show and what the session would look like
 * afterwards, and stores both in the given CheckCmdResult. The command string picks one branch.
 * Each branch chooses a message code, its arguments and a trailing number from the live state:
 * production role (with or without mode), state, recoverability, hardware types and the copy-rule
 * options. Start, Flash and Recover also build three SequenceInfo entries and pass them to the
 * inherited buildSessionInfoImage to predict the session; the other commands leave that image
 * null. After the branch, the persistent-reserve and no-copy helpers may add more prompts, and the
 * prompt array and image are written to the result together; any exception is logged and nothing
 * is set.
 */
package com.ibm.csm.server.checkcmd;

import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdPrompt;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionSite;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.server.session.zos.ZOSConnectionFinder;
import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;

import java.util.ArrayList;
import java.util.Map;

/**
 * Command checker for this two-site session type; buildLocationString, buildSessionInfoImage and
 * addNoCopyWarningPrompt are called unqualified and are not declared here, so they come from
 * CmdChecker or its ancestors.
 */
public class MMPracticeOneSiteCmdChecker extends CmdChecker
{
	/**
	 * Fills result through setters instead of returning a value, so a caller must read the prompts
	 * and session image from result. If the session lookup, the site check or any branch throws,
	 * the catch below only logs it, and result keeps whatever it held before the call.
	 */
	@Override
	public void checkCmd(String sessionName, String cmd, CheckCmdResult result)
	{
		// Pairs with the exit log at the end, which still runs after a caught exception because
		// the catch does not rethrow.
		RMLog.log.entry(this, "checkCmd", sessionName + "|" + cmd); 
		try {
	        // Prompts are added in a fixed order: the command's own prompt first, then any the
	        // persistent-reserve and no-copy helpers add.
	        ArrayList<CmdPrompt> prompts = new ArrayList<CmdPrompt>();
	        
	        // Stays null for commands that do not predict a new session shape;
	        // result.setSessionInfo is then given null.
	        SessionInfo sessImage = null;
	        StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(sessionName);
	        
	        SessionInfo realSessInfo = sm.getSessionInfo();
	        
	        // Every branch below reads sites[0] and sites[1] as site 1 and site 2, so exactly two
	        // are required.
	        SessionSite[] sites = sm.getSessionSites();
	        if (sites.length != 2)
	        {
	        	RMLog.log.trace(this, "checkCmd", "SESSION DID NOT HAVE THE CORRECT NUMBER OF SITES!!!");
	        	// This is caught by the outer catch, so a session with one or three sites gets no
	        	// prompts and no image, only log entries.
	        	throw new Exception("Session should have had 2 sites");
	        }
	        
	        // The two name strings are swapped in prompt arguments depending on the direction of
	        // the command, so argument order matters in every branch.
	        String site1Names = buildLocationString(sites[0].getLocationNames());
	        String site2Names = buildLocationString(sites[1].getLocationNames());
	        
	        String msg;
	        CmdPrompt areYouSure;
	        // Only the Start, StartGC, Flash and Recover branches fill this before building an
	        // image.
	        SequenceInfo[] seqs = null;
	            
	        // Commands are matched with exact, case-sensitive equals; a string that matches no
	        // branch adds no command prompt of its own, and only the helpers at the end may add
	        // prompts.
	        if (cmd.equals("Start H1->H2"))
	        {
	        	// Sets ess if any hardware type equals ESS, DS6000 or DS8000 ignoring case,
	        	// stopping at the first match; for {"X", "ds8000"} ess becomes true and IWNR1800W
	        	// is chosen, otherwise IWNR1840W.
	        	String[] hw = sm.getHwTypes();
	        	boolean ess = false;
	        	for (int i=0; i<hw.length; i++)
	        	{
	        		if (hw[i].equalsIgnoreCase("ESS") || hw[i].equalsIgnoreCase("DS6000") || hw[i].equalsIgnoreCase("DS8000"))
	        		{
	        			ess = true;
	        			break;
	        		}
	        	}
	        	msg = (ess) ? "IWNR1800W" :  "IWNR1840W";
	        	// Arguments run site 1, site 2, session name, matching the H1 to H2 direction.
	        	areYouSure = new CmdPrompt(msg,
	        	new String[]{site1Names, site2Names, sessionName}, result.getBaseDate(), 0);
	        	prompts.add(areYouSure);
	        	
	        	// The two arrays differ only in the last boolean of H2-I2: false when the session
	        	// is Target Available with production role H1, true in every other case.
	        	if ((realSessInfo.getState().equals("Target Available")) && (realSessInfo.getProductionRole().equals("H1")))
		        {
		        	seqs = new SequenceInfo[]{
		   	        		new SequenceInfo("H1-H2", false,  false,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "MM", true),
		   	        		new SequenceInfo("H1-I2", false,  true,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "MM", true, 4),
		   	        		new SequenceInfo("H2-I2", false,  false,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "FC", false, 3)};	
		        }
	        	else
	        	{
		                seqs = new SequenceInfo[]{
		   	                new SequenceInfo("H1-H2", false,  false,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "MM", true),
		   	                new SequenceInfo("H1-I2", false,  true,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "MM", true, 4),
		   	                new SequenceInfo("H2-I2", false,  false,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "FC", true, 3)}; 
	        	}
	            
	            // The predicted image gets "Defined", false, these sequences, "H1" and the current
	            // production role unchanged.
	            sessImage = buildSessionInfoImage(realSessInfo, "Defined", false, seqs, "H1", realSessInfo.getProductionRole());	            
	            
	            RMLog.log.trace(this, "checkCmd", "self built sessinfo:" + sessImage.toString());
	        }
	        else if (cmd.equals("StartGC H1->H2"))
	        {
	        	String[] hw = sm.getHwTypes();
	        	boolean ess = false;
	        	for (int i=0; i<hw.length; i++)
	        	{
	        		if (hw[i].equalsIgnoreCase("ESS") || hw[i].equalsIgnoreCase("DS6000") || hw[i].equalsIgnoreCase("DS8000"))
	        		{
	        			ess = true;
	        			break;
	        		}
	        	}
	        	msg = (ess) ? "IWNR1800W" :  "IWNR1840W";
	        	areYouSure = new CmdPrompt(msg,
	        	new String[]{site1Names, site2Names, sessionName}, result.getBaseDate(), 0);
	        	
	        	// On ESS-family hardware, with the role read from the state manager equal to H1
	        	// and state Preparing or Prepared, the prompt becomes IWNR1845W with 3; all other
	        	// cases use the message picked above with 0.
	        	if (((ess) && (sm.getProductionRole().equals("H1")) && (realSessInfo.getState().equals("Preparing")))
	        			|| ((ess) && (sm.getProductionRole().equals("H1")) && (realSessInfo.getState().equals("Prepared"))))
	        	{
		        	areYouSure = new CmdPrompt("IWNR1845W",
		        	new String[]{site1Names, site2Names, sessionName}, result.getBaseDate(), 3);
	        	}
	        	else
	        	{ 
	        		areYouSure = new CmdPrompt(msg,
	  	        			new String[]{site1Names, site2Names, sessionName}, result.getBaseDate(), 0);
	        	}
	        	prompts.add(areYouSure);
	        	
	        	if ((realSessInfo.getState().equals("Target Available")) && (realSessInfo.getProductionRole().equals("H1")))
		        {
		        	// Both branches of this check build the same three sequences, so the state and
		        	// role do not change the predicted image here.
		        	seqs = new SequenceInfo[]{
		   	        		new SequenceInfo("H1-H2", false,  false,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "MM", true),
		   	        		new SequenceInfo("H1-I2", false,  true,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "GC", true, 4).setGCOnlyModeForCmdChecker(true),
		   	        		new SequenceInfo("H2-I2", false,  false,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "FC", true, 3) };	
		        }
	        	else
	        	{
		                seqs = new SequenceInfo[]{
		   	                new SequenceInfo("H1-H2", false,  false,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "MM", true),
		   	                new SequenceInfo("H1-I2", false,  true,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "GC", true, 4).setGCOnlyModeForCmdChecker(true),
		   	                new SequenceInfo("H2-I2", false,  false,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "FC", true, 3) }; 
	        	}
	            
	            sessImage = buildSessionInfoImage(realSessInfo, "Defined", false, seqs, "H1", realSessInfo.getProductionRole());	            
	            
	            RMLog.log.trace(this, "checkCmd", "self built sessinfo:" + sessImage.toString());
	        }
	        else if (cmd.equals("Start H2->H1"))
	        {
	        	areYouSure = null;
	        	
	        	boolean ess = false;
	        	String[] hw = sm.getHwTypes();
	        	for (int i=0; i<hw.length; i++)
	        	{
	        		if (hw[i].equalsIgnoreCase("ESS") || hw[i].equalsIgnoreCase("DS6000") || hw[i].equalsIgnoreCase("DS8000"))
	        		{
	        			ess = true;
	        			break;
	        		}
	        	}
	        	
	        	// A role with mode of "H2*B" takes priority and adds "H1-I2" as a fourth argument
	        	// with 3; e.g. ESS hardware there gives IWNR1830W, other hardware IWNR1841W.
	        	if (realSessInfo.getProductionRoleWithMode().equals("H2*B"))
		        {
		            msg = (ess) ? "IWNR1830W" :  "IWNR1841W";
		            areYouSure = new CmdPrompt(msg,
		                new String[]{site2Names, site1Names, sessionName, "H1-I2"}, result.getBaseDate(), 3);
		        }
		        else
		        {
		            msg = (ess) ? "IWNR1800W" : "IWNR1840W";
		            areYouSure = new CmdPrompt(msg, 
		                new String[]{site2Names, site1Names, sessionName}, result.getBaseDate(), 0);
		        }
		        prompts.add(areYouSure);
		                
		        // The image keeps the current role, except that a session not in role H2 but in
		        // Target Available is shown with role H2; role H1 in Prepared stays H1.
		        String prodRole = realSessInfo.getProductionRole();
		        
		        if (realSessInfo.getProductionRole().equals("H2"))
		        {
		        	seqs = new SequenceInfo[]{	   	        		
		   	        		new SequenceInfo("H1-H2", false,  true,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "MM", false),
		   	        		new SequenceInfo("H1-I2", false,  false,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "MM", true, 4),
		   	        		new SequenceInfo("H2-I2", false,  true,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "FC", true, 3)};
		        }
		        else
		        {
		        	if (realSessInfo.getState().equals("Target Available"))
		        	{
		        		prodRole = "H2";
		        	}
		        	
		            seqs = new SequenceInfo[]{                    
		                new SequenceInfo("H1-H2", false,  true,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "MM", false),
		                new SequenceInfo("H1-I2", false,  false,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "MM", true, 4),
		                new SequenceInfo("H2-I2", false,  true,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "FC", true, 3)};
		        }
		        
		        // Unlike the forward start, the image state is "Preparing" and shadowing is copied
		        // from the live session.
		        sessImage = buildSessionInfoImage(realSessInfo, "Preparing", realSessInfo.isShadowing(), seqs, "H2", prodRole);
	        }
	        else if (cmd.equals("StartGC H2->H1"))
	        {
	        	String[] hw = sm.getHwTypes();
	        	boolean ess = false;
	        	for (int i=0; i<hw.length; i++)
	        	{
	        		if (hw[i].equalsIgnoreCase("ESS") || hw[i].equalsIgnoreCase("DS6000") || hw[i].equalsIgnoreCase("DS8000"))
	        		{
	        			ess = true;
	        			break;
	        		}
	        	}
	        	
	        	msg = (ess) ? "IWNR1800W" : "IWNR1840W";
	        	CmdPrompt areYouSure2 = new CmdPrompt(msg, new String[]{site2Names, site1Names, sessionName}, result.getBaseDate(), 0);
	        		  
	        	// The order of checks matters: an "H2*B" session gets IWNR1830W or IWNR1841W even
	        	// on ESS hardware while Preparing, since the IWNR1845W check comes second. msg
	        	// changes only in this first branch, so the last else reuses the code chosen from
	        	// the hardware scan.
	        	if (realSessInfo.getProductionRoleWithMode().equals("H2*B"))
		        {
		            msg = (ess) ? "IWNR1830W" :  "IWNR1841W";
		            areYouSure2 = new CmdPrompt(msg,
		                new String[]{site2Names, site1Names, sessionName, "H1-I2"}, result.getBaseDate(), 3);
		        }
		        else if (((ess) && (sm.getProductionRole().equals("H2")) && (realSessInfo.getState().equals("Preparing")))
	        			|| ((ess) && (sm.getProductionRole().equals("H2")) && (realSessInfo.getState().equals("Prepared"))))
	        	{
	        		areYouSure2 = new CmdPrompt("IWNR1845W",
				        	new String[]{site2Names, site1Names, sessionName}, result.getBaseDate(), 3);
	        	}
	        	else
		        {
	        		areYouSure2 = new CmdPrompt(msg, 
		                new String[]{site2Names, site1Names, sessionName}, result.getBaseDate(), 0);
		        }
	        	prompts.add(areYouSure2);
	        	
	        	String prodRole = realSessInfo.getProductionRole();
		        
		        if (realSessInfo.getProductionRole().equals("H2"))
		        {
		        	seqs = new SequenceInfo[]{
		   	        		new SequenceInfo("H1-H2", false,  true,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "GC", false).setGCOnlyModeForCmdChecker(true),
		   	        		new SequenceInfo("H1-I2", false,  false,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "MM", true, 4),
		   	        		new SequenceInfo("H2-I2", false,  true,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "FC", true, 3)};
		        }
		        else
		        {
		        	if (realSessInfo.getState().equals("Target Available"))
		        	{
		        		prodRole = "H2";
		        	}
		        	
		            seqs = new SequenceInfo[]{                    
		                new SequenceInfo("H1-H2", false,  true,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "GC", false).setGCOnlyModeForCmdChecker(true),
		                new SequenceInfo("H1-I2", false,  false,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "MM", true, 4),
		                new SequenceInfo("H2-I2", false,  true,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "FC", true, 3) };
		        }
		        
		        sessImage = buildSessionInfoImage(realSessInfo, "Preparing", realSessInfo.isShadowing(), seqs, "H2", prodRole);
	        }
	        else if (cmd.equals("Stop"))
		    {
		        areYouSure = null;
		        if (realSessInfo.getProductionRole().equals("H1"))
		        {
		            areYouSure = new CmdPrompt("IWNR1801W", 
		                new String[]{site1Names, site2Names, sessionName}, result.getBaseDate(), 0);                
		        }
		        else
		        {
		            areYouSure = new CmdPrompt("IWNR1801W", 
		                new String[]{site2Names, site1Names, sessionName}, result.getBaseDate(), 0);
		        }
		        
		        prompts.add(areYouSure);
		        sessImage = null;
		    }
		    else if (cmd.equals("Suspend"))
		    {
		        areYouSure = null;
		        
		        FreezePolicyOption fpo = null;
		        // Reading the option is guarded, so a failure here, including a failed cast,
		        // leaves fpo null and falls through to the variants without freeze policy.
		        try {
		            fpo = (FreezePolicyOption)sm.getCopyRules().getOptions().get("FREEZE_POLICY");
		        } catch (Exception e) {
		            RMLog.log.exception(this, "exception", e);
		        }
		        
		        // GC roles are tested first and on the state manager's role; only when it is
		        // neither "H1*GC" nor "H2*GC" does the live session's role decide.
		        if (sm.getProductionRole().equals("H1*GC"))
		        {
		        	areYouSure = new CmdPrompt("IWNR1846W", new String[]{sessionName, site1Names, site2Names}, result.getBaseDate(), 3);
		        }
		        else if (sm.getProductionRole().equals("H2*GC"))
		        {
		        	areYouSure = new CmdPrompt("IWNR1846W", new String[]{sessionName, site2Names, site1Names}, result.getBaseDate(), 3);
		        }
		        else if (realSessInfo.getProductionRole().equals("H1"))
		        {
		            // Recoverable chooses IWNR1837W or IWNR1803W, not recoverable chooses
		            // IWNR1836W or IWNR1802W; the freeze-policy variants add the production site
		            // as a third argument and use 3. E.g. role H1, recoverable, freeze set gives
		            // IWNR1837W with {site2, session, site1}.
		            if (realSessInfo.isRecoverable())
		            {
		                if (fpo != null && fpo.isSet())
		                {
		                    areYouSure = new CmdPrompt("IWNR1837W", 
		                        new String[]{site2Names, sessionName, site1Names}, result.getBaseDate(), 3);
		                }
		                else
		                {
		                    areYouSure = new CmdPrompt("IWNR1803W", 
		                        new String[]{site2Names, sessionName}, result.getBaseDate(), 0);
		                }
		            }
		            else
		            {
		                if (fpo != null && fpo.isSet())
		                {
		                    areYouSure = new CmdPrompt("IWNR1836W", 
		                        new String[]{site2Names, sessionName, site1Names}, result.getBaseDate(), 3);
		                }
		                else
		                {
		                    areYouSure = new CmdPrompt("IWNR1802W", 
		                        new String[]{site2Names, sessionName}, result.getBaseDate(), 0);
		                }
		            }
		        }
		        else
		        {
		            if (realSessInfo.isRecoverable())
		            {
		                if (fpo != null && fpo.isSet())
		                {
		                    areYouSure = new CmdPrompt("IWNR1837W", 
		                        new String[]{site1Names, sessionName, site2Names}, result.getBaseDate(), 3);
		                }
		                else
		                {
		                    areYouSure = new CmdPrompt("IWNR1803W", 
		                        new String[]{site1Names, sessionName}, result.getBaseDate(), 0);
		                }
		            }
		            else
		            {
		                if (fpo != null && fpo.isSet())
		                {
		                    areYouSure = new CmdPrompt("IWNR1836W", 
		                        new String[]{site1Names, sessionName, site2Names}, result.getBaseDate(), 3);
		                }
		                else
		                {
		                    areYouSure = new CmdPrompt("IWNR1802W", 
		                        new String[]{site1Names, sessionName}, result.getBaseDate(), 0);
		                }
		            }                
		        }
		        
		        prompts.add(areYouSure);
		        sessImage = null;
		    }
		    else if (cmd.equals("Release I/O"))
		    {
		        areYouSure = null;
		        
		        // The site shown is site 1 for role H1, or for role H2 in Target Available; any
		        // other role or state shows site 2.
		        String sitenames = site1Names;
		        if (realSessInfo.getProductionRole().equals("H1") || 
		            (realSessInfo.getProductionRole().equals("H2") && realSessInfo.getState().equals("Target Available")))
		        {                
		            sitenames = site1Names;
		        }
		        else
		        {
		            sitenames = site2Names;
		        }
		        
		        /*With a freeze policy plus HyperSwap or hardened freeze set, check whether the
		         *session's H1-H2 sequence is connected to z/OS to choose the message.
		         */
		        boolean isZOS = false;
		        // Unlike Suspend, these reads are not guarded, so a failure here goes to the outer
		        // catch and leaves result unset.
		        Map<String, Options> opts = sm.getCopyRules().getOptions();
		        FreezePolicyOption fpo = (FreezePolicyOption)opts.get("FREEZE_POLICY");
		        HyperswapOptions hsOpt = (HyperswapOptions)opts.get("HYPERSWAP");
		        ZOSHardenedFreezeOption hfOpt = (ZOSHardenedFreezeOption)opts.get("Hardened Freeze");
		        // The z/OS connection is checked only when the freeze policy is set and HyperSwap
		        // or Hardened Freeze is also set; e.g. freeze set, HyperSwap unset, Hardened
		        // Freeze set still checks, while freeze unset skips it and gives IWNR1828W.
		        if (fpo != null && fpo.isSet() && ((hsOpt!=null && hsOpt.isSet()) || (hfOpt!=null && hfOpt.isSet())))
		        {
		        	IZOSConnectionMonitor zConn = ZOSConnectionFinder.findZOSConnectionForSessionBySysplex(sessionName, sm, "H1-H2");
		            isZOS = ZOSUtility.isConnectedTozOS(zConn);
		        }
		        if (isZOS)
		        {
		            areYouSure = new CmdPrompt("IWNR1867W", new String[]{sitenames, sessionName}, result.getBaseDate(), 0);
		        }
		        else
		        {
		            areYouSure = new CmdPrompt("IWNR1828W", new String[]{sitenames, sessionName}, result.getBaseDate(), 0);
		        }
		        prompts.add(areYouSure);
		        sessImage = null;
		    }
		    else if (cmd.equals("Terminate"))
		    {                
		        areYouSure = null;
		        // A recoverable session in Suspended or Target Available gets IWNR1804W with only
		        // the session name; every other case names the non-production site, site 2 for
		        // role H1 and site 1 for any other role.
		        if (realSessInfo.isRecoverable() && 
		                (realSessInfo.getState().equals("Suspended") || realSessInfo.getState().equals("Target Available")))
		        {
		            areYouSure = new CmdPrompt("IWNR1804W", new String[]{sessionName}, result.getBaseDate(), 0);
		        }
		        else
		        {
		            String terminateSiteNames = null;
		            if (realSessInfo.getProductionRole().equals("H1"))
		            {
		                terminateSiteNames = site2Names;
		            }
		            else
		            {
		                terminateSiteNames = site1Names;
		            }
		            areYouSure = new CmdPrompt("IWNR1805W", new String[]{terminateSiteNames, sessionName}, result.getBaseDate(), 0);
		        }
		        
		        prompts.add(areYouSure);
		        sessImage = null;
		    }
		    else if (cmd.equals("Flash"))
		    {
		        areYouSure = null;
		        // Only role H1 consults the freeze policy, with a guarded read like Suspend;
		        // IWNR1829W adds site 1 and uses 3, IWNR1826W does not.
		        if (realSessInfo.getProductionRole().equals("H1"))
		        {
		            FreezePolicyOption fpo = null;
		            
		            try {
		                fpo = (FreezePolicyOption)sm.getCopyRules().getOptions().get("FREEZE_POLICY");
		            } catch (Exception e) {
		                RMLog.log.exception(this, "exception", e);
		            }
		            
		            if (fpo != null && fpo.isSet())
		            {
		                areYouSure = new CmdPrompt("IWNR1829W", new String[]{sessionName, site2Names, site1Names, "H2"}, result.getBaseDate(), 3);
		            }
		            else
		            {
		                areYouSure = new CmdPrompt("IWNR1826W", new String[]{sessionName, site2Names, "H2"}, result.getBaseDate(), 0);
		            }
		        }
		        else if(realSessInfo.getProductionRoleWithMode().equals("H2*B"))
		        {
		            areYouSure = new CmdPrompt("IWNR1831W", new String[]{sessionName, site2Names, "H2","H1-I2"}, result.getBaseDate(), 3);
		        }
		        else
		        {
		            areYouSure = new CmdPrompt("IWNR1827W", new String[]{sessionName, site2Names, "H2"}, result.getBaseDate(), 0);
		        }
		        prompts.add(areYouSure);
		        
		        String prodRole = realSessInfo.getProductionRole();
		        
		        // Role H1 predicts "Prepared" with H2-I2's second boolean set; any other role
		        // predicts "Target Available" with H2-I2's first boolean set and the last boolean
		        // cleared on H1-H2 and H1-I2. The role is kept in both cases.
		        if (realSessInfo.getProductionRole().equals("H1"))
		        {
		        	seqs = new SequenceInfo[]{			   	        		
		            		new SequenceInfo("H1-H2", false,  false,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "MM", true),
		            		new SequenceInfo("H1-I2", false,  true,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "MM", true, 4),
		            		new SequenceInfo("H2-I2", false,  true,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "FC", true, 3)};
		        	sessImage = buildSessionInfoImage(realSessInfo, "Prepared", realSessInfo.isShadowing(), seqs, prodRole, prodRole);
		        }
		        else
		        {
		            seqs = new SequenceInfo[]{	            		
		            	new SequenceInfo("H1-H2", false,  false,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "MM", false),
		            	new SequenceInfo("H1-I2", false,  false,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "MM", false, 4),
		            	new SequenceInfo("H2-I2", true,  true,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "FC", true, 3)};
		            sessImage = buildSessionInfoImage(realSessInfo, "Target Available", realSessInfo.isShadowing(), seqs, prodRole, prodRole);
		        }
		    }
		    else if (cmd.equals("Recover"))
		    {                
		        String recoverSiteNames = null;
		        // The site named comes from the live session's role, while the role mapping below
		        // reads the state manager's role.
		        if (realSessInfo.getProductionRole().equals("H1") || realSessInfo.getProductionRole().equals("H1*GC"))
		        {
		            recoverSiteNames = site2Names;
		        }
		        else
		        {
		            recoverSiteNames = site1Names;
		        }
		        
		        areYouSure = null;
		        // A non-recoverable session gets IWNR1820W with 3 instead of IWNR1806W with 0.
		        if (realSessInfo.isRecoverable())
		        {
		            areYouSure = new CmdPrompt("IWNR1806W",
		                new String[]{recoverSiteNames, sessionName}, result.getBaseDate(), 0);
		        }
		        else
		        {
		            areYouSure = new CmdPrompt("IWNR1820W",
		                new String[]{recoverSiteNames, sessionName}, result.getBaseDate(), 3);
		        }
		        prompts.add(areYouSure);
		        
		        String prodRole = null;
		        		        
		        // Maps the current role to the predicted role: H1 to H2, H1*GC to H2*GC, H2 to H1,
		        // and any other value to H1*GC; e.g. "H2*GC" falls to the last branch, where H1-I2
		        // has type GC.
		        if (sm.getProductionRole().equals("H1"))
		        {
		            prodRole = "H2";
		            
		            seqs = new SequenceInfo[]{                    
		            		new SequenceInfo("H1-H2", false,  false,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "MM", false),
		            		new SequenceInfo("H1-I2", false,  false,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "MM", false, 4),
		                    new SequenceInfo("H2-I2", true,  true,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "FC", true, 3)};
		        }
		        else if (sm.getProductionRole().equals("H1*GC"))
		        {
		        	prodRole = "H2*GC";
		            
		            seqs = new SequenceInfo[]{                    
		            		new SequenceInfo("H1-H2", false,  false,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "GC", false),
		            		new SequenceInfo("H1-I2", false,  false,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "MM", false, 4),
		                    new SequenceInfo("H2-I2", true,  true,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "FC", true, 3)};
		        }
		        else if (sm.getProductionRole().equals("H2"))
		        {
		            prodRole = "H1";
		            
		            seqs = new SequenceInfo[]{	   	        		
		   	        		new SequenceInfo("H1-H2", false,  false,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "MM", true),
		   	        		new SequenceInfo("H1-I2", false,  false,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "MM", true, 4),
		   	        		new SequenceInfo("H2-I2", false,  false,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "FC", true, 3)};
		        }
		        else
		        {
		        	prodRole = "H1*GC";
		            
		            seqs = new SequenceInfo[]{                    
		            		new SequenceInfo("H1-H2", false,  false,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "MM", true),
		            		new SequenceInfo("H1-I2", false,  false,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "GC", true, 4),
		            		new SequenceInfo("H2-I2", false,  false,  "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),  new PairStateCount[0], "FC", true, 3)};
		        }
		        
		        // Every Recover role predicts "Target Available", with the mapped role passed for
		        // both role arguments.
		        sessImage = buildSessionInfoImage(realSessInfo, "Target Available", realSessInfo.isShadowing(), seqs, prodRole, prodRole);
		    }            
		    else if (cmd.equals("Enable Copy to Site 1"))
		    {
		        areYouSure = null;
		        areYouSure = new CmdPrompt("IWNR1834W", new String[]{site1Names, sessionName}, result.getBaseDate(), 3);
		        prompts.add(areYouSure);                
		        sessImage = null;
		    }
		    else if (cmd.equals("Enable Copy to Site 2"))
		    {
		        areYouSure = null;
		        areYouSure = new CmdPrompt("IWNR1834W", new String[]{site2Names, sessionName}, result.getBaseDate(), 3);
		        prompts.add(areYouSure);                
		        sessImage = null;
		    }
		    else if (cmd.equals("Re-enable Copy to Site 1"))
		    {
		        areYouSure = null;
		        areYouSure = new CmdPrompt("IWNR1835W", new String[]{site1Names, sessionName}, result.getBaseDate(), 3);
		        prompts.add(areYouSure);                
		        sessImage = null;
		    }
		    else if (cmd.equals("Re-enable Copy to Site 2"))
		    {
		        areYouSure = null;
		        areYouSure = new CmdPrompt("IWNR1835W", new String[]{site2Names, sessionName}, result.getBaseDate(), 3);
		        prompts.add(areYouSure);                
		        sessImage = null;
		    }
		    else if (cmd.equals("TerminateH2I2"))
		    {
		        areYouSure = null;
		        areYouSure = new CmdPrompt("IWNR1885W", new String[]{site2Names, sessionName}, result.getBaseDate(), 3);
		        prompts.add(areYouSure);                
		        sessImage = null;
		    }
		    else if (cmd.equals("Allow Practice Flash"))
		    {
		        areYouSure = null;
		        areYouSure = new CmdPrompt("IWNR1886W", new String[]{site2Names, sessionName}, result.getBaseDate(), 3);
		        prompts.add(areYouSure);                
		        sessImage = null;
		    }
    
	        // Runs for every command, including ones no branch matched; it gets the command and
	        // may append to the same list after the command's own prompt.
	        CmdChecker.addPersistentReservePrompt(sessionName, cmd, result, prompts);
	        
	        //Add the no-copy warning prompt where it applies
	        addNoCopyWarningPrompt(sessionName, cmd, result, prompts);
	        
	        //Finally set the arrays into the results
	        result.setCmdPrompts(prompts.toArray(new CmdPrompt[prompts.size()]));
	        // Set only after the prompts, so an exception in either helper above leaves both unset
	        // on result.
	        result.setSessionInfo(sessImage);
		} catch (Exception e) {
			RMLog.log.exception(this, "checkCmd", e);
		}
		RMLog.log.exit(this, "checkCmd");
	}
}
