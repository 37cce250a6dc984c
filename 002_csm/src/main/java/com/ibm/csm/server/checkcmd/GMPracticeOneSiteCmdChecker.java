/*
 * Checks a command for a two-site GM practice session without running it. It reads the live
 * session through its StateMgr and picks a warning prompt by exact command text and by the current
 * production role, mode or state. For the start, flash and recover commands it also builds a
 * predicted session image from a fixed list of sequences. Shared prompts from CmdChecker are then
 * appended, and the prompts and image are stored in the CheckCmdResult. Any exception, including a
 * wrong site count, is logged and leaves the result untouched by this call.
 */
package com.ibm.csm.server.checkcmd;

import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdPrompt;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionSite;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;

/**
 * Builds the confirmation prompts and the expected session image for
 * commands issued against a GM practice session.
 */
public class GMPracticeOneSiteCmdChecker extends CmdChecker {

	/**
	 * Fills the result in place and returns nothing. The command must match one of the literal
	 * strings below exactly. An unmatched command gets no command prompt and a null image, but it
	 * still passes through the shared prompt helpers and the setters at the end.
	 */
	@Override
	public void checkCmd(String sessionName, String cmd, CheckCmdResult result) {
		// Logs the session and command joined by a bar, for example "S1|Flash". The matching exit
		// log at the end still runs after an exception, because the catch block does not rethrow.
		RMLog.log.entry(this, "checkCmd", sessionName+"|"+cmd);

		try {
			// Prompts are collected in order: the command's own warning first, then any prompts
			// the shared helpers add.
			ArrayList<CmdPrompt> prompts = new ArrayList<CmdPrompt>();
			// Stays null for commands that only warn, such as Suspend, Terminate or Stop, so the
			// result then carries no predicted image.
			SessionInfo sessImage = null;
			
			StateMgr sm = StateMgr.getStateMgr(sessionName);
			// This live session info supplies the role, mode, state, recoverability and copyset
			// count that every branch below uses.
			SessionInfo realSessInfo = sm.getSessionInfo();
			
			// Only sessions with exactly two sites are supported
			SessionSite[] sites = sm.getSessionSites();
			// Throwing here jumps to the catch block, so neither prompts nor an image reach the
			// result.
			if (sites.length != 2) {
				RMLog.log.trace(this, "checkCmd", "SESSION DID NOT HAVE THE CORRECT NUMBER OF SITES!!!");
				throw new Exception("Session should have had 2 sites");
			}

			// Prompt arguments always refer to sites by these strings. The first session site is
			// treated as site 1 (H1 side) and the second as site 2.
			String site1Names = buildLocationString(sites[0].getLocationNames());
			String site2Names = buildLocationString(sites[1].getLocationNames());
			
			// For a start toward H2 the prompt lists site 1, then site 2, then the session name.
			if (cmd.equals("Start H1->H2")) {		
				// WARNING prompt
				CmdPrompt areYouSure = new CmdPrompt("IWNR1800W",
						new String[]{site1Names, site2Names, sessionName},
						result.getBaseDate(),0);
					prompts.add(areYouSure);
				
				// Predicted image for a full start from H1. Each sequence reuses the live copyset
				// count, so the image matches the session's size. Only H1-I2 and H2-I2 use the
				// constructor with a trailing number (4 and 2).
				SequenceInfo[] seqs = new SequenceInfo[]{				        
				        new SequenceInfo("H1-I2",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true,4),
				        new SequenceInfo("I2-J2",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
				        new SequenceInfo("H1-J2",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true),
				        new SequenceInfo("H2-I2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",false,2),
				        new SequenceInfo("H1-H2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true)
				};
				// The image keeps state "Defined", no shadowing, and H1 for both role arguments.
				sessImage = this.buildSessionInfoImage(realSessInfo, "Defined", 
	        			false, 
	        			seqs,
	        			"H1","H1");
			}	
			else if (cmd.equals("StartGC H1->H2")) {			
				// WARNING prompt
				CmdPrompt areYouSure = new CmdPrompt("IWNR1800W",
						new String[]{site1Names, site2Names, sessionName},
						result.getBaseDate(),0);
					prompts.add(areYouSure);
				
				// Global Copy only start: the image holds just H1-I2, marked for GC-only mode,
				// plus H2-I2. The I2-J2 and H1-J2 sequences are left out.
				SequenceInfo[] seqs = new SequenceInfo[]{				        
				        new SequenceInfo("H1-I2",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true,4).setGCOnlyModeForCmdChecker(true),
				        new SequenceInfo("H2-I2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",false,2)
				};
				sessImage = this.buildSessionInfoImage(realSessInfo, "Defined", 
	        			false, 
	        			seqs,
	        			"H1","H1");
			}
			else if (cmd.equals("Start H2->H1")) {
				CmdPrompt areYouSure = null;
				// WARNING prompt
				if (realSessInfo.getProductionRoleWithMode().equals("H2*E")) {
					areYouSure = new CmdPrompt("IWNR1830W",
							new String[]{site2Names, site1Names, sessionName, "H1-J2"},
							result.getBaseDate(),3);
				}
				else {
					areYouSure = new CmdPrompt("IWNR1800W",
							new String[]{site2Names, site1Names, sessionName},
							result.getBaseDate(),0);
				}
				prompts.add(areYouSure);
				
				SequenceInfo[] seqs = new SequenceInfo[]{				        
				        new SequenceInfo("H1-I2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",false,4),
				        new SequenceInfo("I2-J2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
				        new SequenceInfo("H1-J2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true),
				        new SequenceInfo("H2-I2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",false,2),
				        new SequenceInfo("H1-H2",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",false).setGCOnlyModeForCmdChecker(true)
				};
				// Reversed start: the image shows state "Preparing" with H2 in both role
				// arguments, and H1-H2 marked GC-only.
				sessImage = this.buildSessionInfoImage(realSessInfo, "Preparing", 
	        			false, 
	        			seqs,
	        			"H2","H2");
			}
			else if (cmd.equals("Suspend")) {
				CmdPrompt areYouSure = null;
				// WARNING/Quastion prompt
				if (realSessInfo.getProductionRole().equals("H1")) {
					if (realSessInfo.isRecoverable()) {
						areYouSure = new CmdPrompt("IWNR1803W",
								new String[]{site2Names, sessionName},
								result.getBaseDate(),0);
					}
					else if (realSessInfo.isInGCOnlyMode()) {
						areYouSure = new CmdPrompt("IWNR1846W",
								new String[]{sessionName,site1Names,site2Names},
								result.getBaseDate(),3);
					}
					else {
						areYouSure = new CmdPrompt("IWNR1802W",
								new String[]{site2Names, sessionName},
								result.getBaseDate(),0);
					}
				}
				else {
					areYouSure = new CmdPrompt("IWNR1846W",
							new String[]{sessionName,site2Names,site1Names},
							result.getBaseDate(),3);
				}
				prompts.add(areYouSure);
				sessImage = null;
			}
			else if (cmd.equals("Terminate")) {
				CmdPrompt areYouSure = null;
				// Both conditions must hold for IWNR1804W. Otherwise the prompt names the site
				// that is not in production, for example site 2 when the role is H1.
				if (sm.getSessionInfo().isRecoverable() && realSessInfo.getState().equals("Target Available")) {
					areYouSure = new CmdPrompt("IWNR1804W",
							new String[]{sessionName},
							result.getBaseDate(),0);
				}
				else {
					String terminateSiteNames = null;
					if (realSessInfo.getProductionRole().equals("H1")) {
						terminateSiteNames = site2Names;
					}
					else {
						terminateSiteNames = site1Names;
					}
					areYouSure = new CmdPrompt("IWNR1805W",
							new String[]{terminateSiteNames, sessionName},
							result.getBaseDate(),0);		
				}
				prompts.add(areYouSure);
				sessImage = null;
			}
			else if (cmd.equals("Flash")) {
				CmdPrompt areYouSure = null;
				// The H1 role is tested first, then an exact "H2*C" role-with-mode, which adds the
				// H1-J2 pair name and passes 3. Every prompt here names site 2 and H2.
				if (realSessInfo.getProductionRole().equals("H1")) {
					areYouSure = new CmdPrompt("IWNR1826W",
							new String[]{sessionName, site2Names,"H2"},
							result.getBaseDate(),0);
					
				}
				else if (realSessInfo.getProductionRoleWithMode().equals("H2*C")) {
					areYouSure = new CmdPrompt("IWNR1831W",
							new String[]{sessionName, site2Names,"H2", "H1-J2"},
							result.getBaseDate(),3);
				}
				else {
					areYouSure = new CmdPrompt("IWNR1827W",
							new String[]{sessionName, site2Names,"H2"},
							result.getBaseDate(),0);
				}
				prompts.add(areYouSure);
				
			    SequenceInfo[] seqs = null;
			    // The production role is copied unchanged into the image, so a flash never
			    // switches sites in the prediction.
			    String prodRole = realSessInfo.getProductionRole();						
			   
			    // A session that is already "Target Available" keeps that state in the image. Any
			    // other state is predicted as "Prepared". Both keep the live shadowing flag.
			    if (realSessInfo.getState().equals("Target Available")) {			    				    	
			        seqs = new SequenceInfo[]{
			            	new SequenceInfo("H1-I2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",false,4),
			                new SequenceInfo("I2-J2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
			                new SequenceInfo("H1-J2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",false),
			                new SequenceInfo("H2-I2",true,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",false,2),
			                new SequenceInfo("H1-H2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",false)
			        };
					sessImage = this.buildSessionInfoImage(realSessInfo, "Target Available", 
							realSessInfo.isShadowing(), 
							seqs,
		        			prodRole,prodRole);
			    }
			    else {			    	
		    	    seqs = new SequenceInfo[]{
		    	    	new SequenceInfo("H1-I2",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true,4),
			            new SequenceInfo("I2-J2",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
			            new SequenceInfo("H1-J2",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true),
			            new SequenceInfo("H2-I2",true,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",false,2),
			            new SequenceInfo("H1-H2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true)
				    };
					sessImage = this.buildSessionInfoImage(realSessInfo, "Prepared",
							realSessInfo.isShadowing(), 
							seqs,
		        			prodRole,prodRole);
			    }				
			}
			else if (cmd.equals("Recover")) {
				String recoverSiteNames = null;
				// Recover names the site away from production. Writing the literal first means a
				// null role falls to the else branch instead of throwing.
				if ("H1".equals(realSessInfo.getProductionRole())) {
					recoverSiteNames = site2Names;
				}
				else {
					recoverSiteNames = site1Names;
				}
				
				// WARNING prompt
				CmdPrompt areYouSure = null;
				// A recoverable session gets IWNR1806W with 0. Otherwise IWNR1820W is used and
				// passes 3.
				if (realSessInfo.isRecoverable()) {
					areYouSure = new CmdPrompt("IWNR1806W",
							new String[]{recoverSiteNames, sessionName},
							result.getBaseDate(),0);
				}
				else {
					areYouSure = new CmdPrompt("IWNR1820W",
							new String[]{recoverSiteNames, sessionName},
							result.getBaseDate(),3);
				}					
				prompts.add(areYouSure);
				
				SequenceInfo[] seqs = null;
	        	// This default is overwritten in both branches. The image flips the role: H1
	        	// becomes H2, and any other role becomes H1.
	        	String prodRole = "H1";
	        	
	        	if ("H1".equals(realSessInfo.getProductionRole())) {
	        		prodRole = "H2";
	        		
	        		// Only the exact "H1*GC" mode yields the three-sequence image without I2-J2
	        		// and H1-J2. In both H1 images, H1-I2 and H1-H2 carry one count entry.
	        		// Example: with 10 copysets that entry is "Target Available" with 10.
	        		if ("H1*GC".equals(realSessInfo.getProductionRoleWithMode())) {
		        		seqs = new SequenceInfo[]{
				            	new SequenceInfo("H1-I2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[]{new PairStateCount("Target Available",realSessInfo.getNumCopysets())},"GC",false,4),
				                new SequenceInfo("H2-I2",true,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",false,2),
				                new SequenceInfo("H1-H2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[]{new PairStateCount("Target Available",realSessInfo.getNumCopysets())},"GC",false)
				        	};
	        		}
	        		else {
		        		seqs = new SequenceInfo[]{
				            	new SequenceInfo("H1-I2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[]{new PairStateCount("Target Available",realSessInfo.getNumCopysets())},"GC",false,4),
				            	new SequenceInfo("I2-J2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
				            	new SequenceInfo("H1-J2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",false),
				                new SequenceInfo("H2-I2",true,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",false,2),
				                new SequenceInfo("H1-H2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[]{new PairStateCount("Target Available",realSessInfo.getNumCopysets())},"GC",false)				            	
				        	};
	        		}
	        	}
	        	else {
	        		prodRole = "H1";
		        	
		        	// When recovering back to H1, only H1-H2 carries the "Target Available" count.
		        	// I2-J2 is the only sequence with its first flag set.
		        	seqs = new SequenceInfo[]{
			        		new SequenceInfo("H1-I2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true,4),
			        		new SequenceInfo("I2-J2",true,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
			        		new SequenceInfo("H1-J2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",false),
			        		new SequenceInfo("H2-I2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",false,2),
			        		new SequenceInfo("H1-H2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[]{new PairStateCount("Target Available",realSessInfo.getNumCopysets())},"GC",true)
			        };
	        	}
	        	
	        	// Every recover path predicts state "Target Available" and keeps the live
	        	// shadowing flag.
	        	sessImage = this.buildSessionInfoImage(realSessInfo, "Target Available", 
	        			realSessInfo.isShadowing(), 
	        			seqs,
	        			prodRole,prodRole);
			}
			else if (cmd.equals("Stop")) {
				CmdPrompt areYouSure = null;
				// Stop uses one message for both roles and only swaps the order of the first two
				// arguments, so the production site is listed first.
				if (realSessInfo.getProductionRole().equals("H1")) {
					 areYouSure = new CmdPrompt("IWNR1801W",
							new String[]{site1Names, site2Names, sessionName},
							result.getBaseDate(),0);
				}
				else {
					 areYouSure = new CmdPrompt("IWNR1801W",
							new String[]{site2Names, site1Names, sessionName},
							result.getBaseDate(),0);
				}
				prompts.add(areYouSure);
				sessImage = null;
			}
			else if (cmd.equals("Enable Copy to Site 1")) {
				CmdPrompt areYouSure = null;
				// The enable and re-enable commands each name the site given in the command text,
				// not one derived from the production role.
				areYouSure = new CmdPrompt("IWNR1834W",
						new String[]{site1Names, sessionName},
						result.getBaseDate(),3);
				prompts.add(areYouSure);
				sessImage = null;																
			}
			else if (cmd.equals("Enable Copy to Site 2")) {
				CmdPrompt areYouSure = null;
				areYouSure = new CmdPrompt("IWNR1834W",
						new String[]{site2Names, sessionName},
						result.getBaseDate(),3);
				prompts.add(areYouSure);
				sessImage = null;																
			}
			else if (cmd.equals("Re-enable Copy to Site 1")) {
				CmdPrompt areYouSure = null;
				areYouSure = new CmdPrompt("IWNR1835W",
						new String[]{site1Names, sessionName},
						result.getBaseDate(),3);
				prompts.add(areYouSure);
				sessImage = null;																
			}	
			else if (cmd.equals("Re-enable Copy to Site 2")) {
				CmdPrompt areYouSure = null;
				areYouSure = new CmdPrompt("IWNR1835W",
						new String[]{site2Names, sessionName},
						result.getBaseDate(),3);
				prompts.add(areYouSure);
				sessImage = null;																
			}	
			else if (cmd.equals("Initiate Background Copy")) {
				// The prompt names the H2-I2 pair literally, whatever the session's role.
				prompts.add(new CmdPrompt("IWNR1809W",
						new String[]{sessionName, "H2-I2"},
						result.getBaseDate(),0));
				sessImage = null;		
			}
			else if (cmd.equals("Free Journal Space")) {
				CmdPrompt areYouSure = null;
				// The message is chosen only by whether the live state is exactly "Target
				// Available". Both messages name site 2.
				if (realSessInfo.getState().equals("Target Available")) {
					areYouSure = new CmdPrompt("IWNR1879W",
							new String[]{site2Names, sessionName},
							result.getBaseDate(),3);
				}
				else {
					areYouSure = new CmdPrompt("IWNR1880W",
							new String[]{site2Names, sessionName},
							result.getBaseDate(),3);
				}
				prompts.add(areYouSure);
				sessImage = null;				
			}
			else if (cmd.equals("Allow Practice Flash")) {
				CmdPrompt areYouSure = null;
				// Always warns about site 2, whatever the role or state.
				areYouSure = new CmdPrompt("IWNR1886W",
						new String[]{site2Names, sessionName},
						result.getBaseDate(),3);
				prompts.add(areYouSure);
				sessImage = null;				
			}
			else if (cmd.equals("TerminateH2I2")) {
				CmdPrompt areYouSure = null;
				// Always names site 2 and passes 3, like the other fixed-text prompts in this
				// method.
				areYouSure = new CmdPrompt("IWNR1885W",
						new String[]{site2Names, sessionName},
						result.getBaseDate(),3);
				prompts.add(areYouSure);
				sessImage = null;				
			}
			
			// These shared helpers run for every command, matched or not, and can append more
			// prompts after the command's own warning.
			CmdChecker.addPersistentReservePrompt(sessionName, cmd, result, prompts);
			CmdChecker.addNoCopyWarningPrompt(sessionName, cmd, result, prompts);
			// Copies the list into an array of the same size, so an unmatched command with no
			// helper prompts yields an empty array.
			result.setCmdPrompts(prompts.toArray(new CmdPrompt[prompts.size()]));
			// Called even when the image is null, so commands that only warn set no predicted
			// session.
			result.setSessionInfo(sessImage);
		}
		catch(Exception e) {
			// If the exception is thrown before the setters run, the result keeps whatever prompts
			// and image it already held.
			RMLog.log.exception(this, "checkCmd", e);
		}
		
		RMLog.log.exit(this, "checkCmd");
	}	

}
