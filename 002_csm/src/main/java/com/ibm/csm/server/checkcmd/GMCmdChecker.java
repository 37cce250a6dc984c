/*
 * Works out the confirmation prompts and, for start and recover commands, a predicted "after"
 * session picture for a command on a two-site session. It reads the live session info, copy rules
 * and sites from the session's StateMgr and turns the two sites' location names into display
 * strings. The command string and the production role then pick the prompt text, the order of the
 * site arguments and the sequence layout. Prompts shared with other checkers are appended next,
 * and the prompt array and image are written into the caller's result. Any exception is logged and
 * swallowed, so the result can be left without prompts or image.
 */
package com.ibm.csm.server.checkcmd;

import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdPrompt;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionSite;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;

/**
 * Prompt and preview builder for sessions that must have exactly two sites, where sites[0] is site
 * 1 and sites[1] is site 2.
 */
public class GMCmdChecker extends CmdChecker
{
	public GMCmdChecker()
	{
		super();
	}

	/**
	 * Fills result in place rather than returning a value. A command matching no branch gets no
	 * command-specific prompt and a null image, but the shared prompts are still added for it.
	 * Command names are compared case-sensitively and must match exactly.
	 */
	public void checkCmd(String sessionName, String cmd, CheckCmdResult result)
	{
		RMLog.log.entry( this, "checkCmd", sessionName + "|" + cmd );
		try
		{
			ArrayList<CmdPrompt> prompts = new ArrayList<CmdPrompt>();
			// Stays null for every command except the start and recover branches, which means no
			// after-image is shown.
			SessionInfo sessImage = null; // the session image after the cmd runs
			
			StateMgr sm = StateMgr.getStateMgr( sessionName );
			SessionInfo realSessInfo = sm.getSessionInfo();
			CopyRules rules = sm.getCopyRules();
			SessionSite[] sites = sm.getSessionSites();
			
			// Thrown inside the try, so the catch below logs it and result is never given prompts
			// or an image.
			if( sites.length != 2 )
			{
				RMLog.log.trace( this, "checkCmd", "SESSION DID NOT HAVE THE CORRECT NUMBER OF SITES!!!" );
				throw new Exception( "Session should have had 2 sites" );
			}
			
			// Both strings are built once and reused by all branches; which one goes first in a
			// prompt depends on the command and the production role.
			String site1Names = buildLocationString( sites[0].getLocationNames() );
			String site2Names = buildLocationString( sites[1].getLocationNames() );
			
			if( cmd.equals( "Start" ) )
			{			
				// Sites are passed in the H1-to-H2 order: site 1, then site 2, then the session
				// name.
				CmdPrompt areYouSure = new CmdPrompt( "IWNR1800W", new String[]{site1Names,site2Names,sessionName}, result.getBaseDate(), 0 );
				prompts.add( areYouSure );
				
				// Three-sequence layout: H1-H2 as GC, H2-J2 as FC and H1-J2 as GM, each sized to
				// the live session's copyset count with empty pair-state counts.
				SequenceInfo[] seqs = new SequenceInfo[3];
				seqs[0] = new SequenceInfo( "H1-H2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[0], "GC", true );
				seqs[1] = new SequenceInfo( "H2-J2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[0], "FC", true );
				seqs[2] = new SequenceInfo( "H1-J2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[0], "GM", true );
				
				// build the "session after" sess info
				sessImage = buildSessionInfoImage( realSessInfo, "Defined", false, seqs, "H1", "H1" );
			}
			else if( "StartGC H1->H2".equals(cmd) )
			{
				// Same prompt as plain Start, but the image holds only the H1-H2 sequence, so no
				// journal legs are shown.
				CmdPrompt areYouSure = new CmdPrompt( "IWNR1800W", new String[]{site1Names,site2Names,sessionName}, result.getBaseDate(), 0 );
				prompts.add( areYouSure );
				
				SequenceInfo[] seqs = new SequenceInfo[1];
				SequenceInfo newsi = new SequenceInfo( "H1-H2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[0], "GC", true );
				// The value returned by setGCOnlyModeForCmdChecker is what gets stored, not newsi
				// itself.
				seqs[0] = newsi.setGCOnlyModeForCmdChecker( true );
				
				// build the "session after" sess info
				sessImage = buildSessionInfoImage( realSessInfo, "Defined", false, seqs, "H1", "H1" );
			}
			else if( "StartGC H2->H1".equals(cmd) )
			{
				// Site 2 names come first here because the copy direction runs from site 2 to site
				// 1.
				CmdPrompt areYouSure = new CmdPrompt( "IWNR1800W", new String[]{site2Names,site1Names,sessionName}, result.getBaseDate(), 0 );
				prompts.add( areYouSure );
				
				SequenceInfo[] seqs = new SequenceInfo[1];
				// Same H1-H2 GC sequence as the H1->H2 case except that the final argument is
				// false; the image's roles become H2.
				SequenceInfo newsi = new SequenceInfo( "H1-H2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[0], "GC", false );
				seqs[0] = newsi.setGCOnlyModeForCmdChecker( true );
							
				// build the "session after" sess info
				sessImage = buildSessionInfoImage( realSessInfo, "Defined", false, seqs, "H2", "H2" );
			}
			else if( cmd.equals( "Start H1->H2" ) )
			{
				// Identical prompt and three-sequence image to plain "Start".
				CmdPrompt areYouSure = new CmdPrompt( "IWNR1800W", new String[]{site1Names,site2Names,sessionName}, result.getBaseDate(), 0 );
				prompts.add( areYouSure );
				
				SequenceInfo[] seqs = new SequenceInfo[3];
				seqs[0] = new SequenceInfo( "H1-H2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[0], "GC", true );
				seqs[1] = new SequenceInfo( "H2-J2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[0], "FC", true );
				seqs[2] = new SequenceInfo( "H1-J2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[0], "GM", true );
				
				// build the "session after" sess info
				sessImage = buildSessionInfoImage( realSessInfo, "Defined", false, seqs, "H1", "H1" );
			}
			else if( cmd.equals("Start H2->H1") )
			{
				// Chosen by the copy rules' short name: only "GM" takes this branch, and any other
				// short name falls to the three-sequence J1 layout below.
				if( rules.getShortName().equals("GM") )
				{
					CmdPrompt areYouSure = new CmdPrompt( "IWNR1800W", new String[]{site2Names,site1Names,sessionName}, result.getBaseDate(), 0 );
					prompts.add( areYouSure );
					
					SequenceInfo[] seqs = new SequenceInfo[1];
					SequenceInfo newsi = new SequenceInfo( "H1-H2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[0], "GC", false );
					seqs[0] = newsi.setGCOnlyModeForCmdChecker( true );
										
					// build the "session after" sess info
					sessImage = buildSessionInfoImage( realSessInfo, "Preparing", false, seqs, "H2", "H2" );
				}
				else // gmfb or gmed
				{
					CmdPrompt areYouSure = new CmdPrompt( "IWNR1800W", new String[]{site2Names,site1Names,sessionName}, result.getBaseDate(), 0 );
					prompts.add( areYouSure );
					
					// Reverse-direction layout: the journal legs use J1 (H1-J1 FC, H2-J1 GM) and
					// H1-H2 carries false as its final argument.
					SequenceInfo[] seqs = new SequenceInfo[3];
					seqs[0] = new SequenceInfo( "H1-H2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[0], "GC", false );
					seqs[1] = new SequenceInfo( "H1-J1", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[0], "FC", true );
					seqs[2] = new SequenceInfo( "H2-J1", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[0], "GM", true );
								
					// build the "session after" sess info
					sessImage = buildSessionInfoImage( realSessInfo, "Defined", false, seqs, "H2", "H2" );
				}
			}
			else if( cmd.equals("Suspend") )
			{
				CmdPrompt areYouSure = null;
				
				String siteA = null; // production
				String siteB = null; // recovery
				// Any production role other than "H1" is treated as H2, so siteA is the production
				// side and siteB the other side.
				if( realSessInfo.getProductionRole().equals("H1") )
				{
					siteA = site1Names;
					siteB = site2Names;
				}
				else
				{
					siteA = site2Names;
					siteB = site1Names;
				}
				
				// Checked in order: a recoverable session gets IWNR1803W even if it is also in
				// GC-only mode, then GC-only gets IWNR1846W, and otherwise IWNR1802W.
				if( realSessInfo.isRecoverable() )
				{
					areYouSure = new CmdPrompt("IWNR1803W", new String[]{siteB, sessionName}, result.getBaseDate(), 0 );
				}
				else if( realSessInfo.isInGCOnlyMode() )
				{
					areYouSure = new CmdPrompt( "IWNR1846W", new String[]{sessionName, siteA, siteB}, result.getBaseDate(), 3 );
				}
				else
				{
					areYouSure = new CmdPrompt( "IWNR1802W", new String[]{siteB, sessionName},result.getBaseDate(), 0 );
				}
				prompts.add( areYouSure );
				sessImage = null;
			}
			else if( cmd.equals("ResumeGM") )
			{
				CmdPrompt areYouSure = null;
				
				String siteA = null; // production
				String siteB = null; // recovery
				if( realSessInfo.getProductionRole().equals("H1") )
				{
					siteA = site1Names;
					siteB = site2Names;
				}
				else
				{
					siteA = site2Names;
					siteB = site1Names;
				}
								
				// The prompt carries only the session name.
				areYouSure = new CmdPrompt( "IWNR1892W", new String[]{sessionName},result.getBaseDate(), 0 );				
				prompts.add( areYouSure );
				sessImage = null;
			}
			else if( cmd.equals("Terminate") )
			{
				CmdPrompt areYouSure = null;
				
				// IWNR1804W needs both a recoverable session and the exact state "Target
				// Available"; otherwise the prompt names the non-production site.
				if( sm.getSessionInfo().isRecoverable() && realSessInfo.getState().equals("Target Available") )
				{
					areYouSure = new CmdPrompt( "IWNR1804W", new String[]{sessionName}, result.getBaseDate(), 0 );
				}
				else
				{
					String terminateSiteNames = null;
					if( realSessInfo.getProductionRole().equals("H1") )
					{
						terminateSiteNames = site2Names;
					}
					else // H2
					{
						terminateSiteNames = site1Names;
					}
					
					areYouSure = new CmdPrompt( "IWNR1805W", new String[]{terminateSiteNames, sessionName}, result.getBaseDate(), 0 );
				}
				
				prompts.add( areYouSure );
				sessImage = null;
			}
			else if(cmd.equals("Recover") )
			{
				// The site named in the prompt is always the one that is not currently production.
				String recoverSiteNames = null;
				if( realSessInfo.getProductionRole().equals("H1") )
				{
					recoverSiteNames = site2Names;
				}
				else // H2
				{
					recoverSiteNames = site1Names;
				}
				
				CmdPrompt areYouSure = null;
				if( realSessInfo.isRecoverable() )
				{
					areYouSure = new CmdPrompt( "IWNR1806W", new String[]{recoverSiteNames, sessionName}, result.getBaseDate(), 0 );
				}
				else
				{
					// A non-recoverable session gets IWNR1820W, which is built with 3 where
					// IWNR1806W uses 0.
					areYouSure = new CmdPrompt( "IWNR1820W", new String[]{recoverSiteNames, sessionName}, result.getBaseDate(), 3 );
				}
				
				prompts.add( areYouSure );
							
				// Default production role, kept for plain GM and for the H2-to-H1 cases.
				String prodRole = "H1";
				SequenceInfo[] seqs = null;					
				// Plain GM is detected by the full copy rules name: any name other than these two
				// takes the plain layout.
				if( !realSessInfo.getCopyRules().getName().equals("Global Mirror Failover/Failback") && !realSessInfo.getCopyRules().getName().equals("Global Mirror Either Direction"))
				{
					// we are plain gm
					prodRole = "H1";
					
					seqs = new SequenceInfo[3];
					seqs[0] = new SequenceInfo( "H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[0], "GC", true );
					seqs[1] = new SequenceInfo( "H2-J2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[0], "FC", true );
					seqs[2] = new SequenceInfo( "H1-J2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[0], "GM", true );
				}
				else // we are gmfb or gmed
				{
					// With H1 as production, the image switches production to H2.
					if( realSessInfo.getProductionRole().equals("H1") ) // H2 will become production
					{
						prodRole = "H2";
						
						// If the production role with mode is exactly "H1*GC", only the H1-H2
						// sequence is shown, since the GC-only case has no journal legs.
						if( "H1*GC".equals( realSessInfo.getProductionRoleWithMode() ) )
						{
							seqs = new SequenceInfo[1];
							// The pair counts mark every copyset as "Target Available"; for
							// example, 4 copysets give one PairStateCount("Target Available", 4).
							seqs[0] = new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{ new PairStateCount( "Target Available", realSessInfo.getNumCopysets() ) }, "GC", false );							
						}
						else // h1 prod
						{
							seqs = new SequenceInfo[3];
							seqs[0] = new SequenceInfo( "H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{ new PairStateCount( "Target Available", realSessInfo.getNumCopysets() ) }, "GC", false );
							seqs[1] = new SequenceInfo( "H2-J2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[0], "FC", true );
							seqs[2] = new SequenceInfo( "H1-J2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[0], "GM", true );
						}
					}
					else // H2 is production, H1 will become production
					{
						// With H2 as production, Failover/Failback returns to the H1-side J2
						// layout, while Either Direction keeps the J1 journal legs.
						if( realSessInfo.getCopyRules().getName().equals("Global Mirror Failover/Failback") )
						{
							prodRole = "H1";
							
							seqs = new SequenceInfo[3];
							seqs[0] = new SequenceInfo( "H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{ new PairStateCount( "Target Available", realSessInfo.getNumCopysets() ) }, "GC", true );
							seqs[1] = new SequenceInfo( "H2-J2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[0], "FC", true );
							seqs[2] = new SequenceInfo( "H1-J2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[0], "GM", true );
						}
						else // gmed
						{
							prodRole = "H1";
							
							seqs = new SequenceInfo[3];
							seqs[0] = new SequenceInfo( "H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{ new PairStateCount( "Target Available", realSessInfo.getNumCopysets() ) }, "GC", true );
							seqs[1] = new SequenceInfo( "H1-J1", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[0], "FC", true );
							// In this layout only the H2-J1 GM leg carries false as its final
							// argument; H1-H2 and H1-J1 carry true.
							seqs[2] = new SequenceInfo( "H2-J1", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[0], "GM", false );
						}
					}	
				}
				
				// The image keeps the live session's shadowing flag and uses prodRole for both
				// role arguments, in the "Defined" state.
				sessImage = buildSessionInfoImage( realSessInfo, "Defined", realSessInfo.isShadowing(), seqs, prodRole, prodRole );
			}
			else if( cmd.equals("Stop") )
			{
				CmdPrompt areYouSure = null;
				// The production site is listed first and the other site second, so the site order
				// follows the current production role.
				if( realSessInfo.getProductionRole().equals("H1") )
				{
					areYouSure = new CmdPrompt( "IWNR1801W", new String[]{site1Names, site2Names, sessionName}, result.getBaseDate(), 0 );
				}
				else
				{
					areYouSure = new CmdPrompt( "IWNR1801W", new String[]{site2Names, site1Names, sessionName}, result.getBaseDate(), 0 );
				}
				
				prompts.add( areYouSure );
				sessImage = null;
			}			
			else if( cmd.equals("Stop When Drained") )
			{
				CmdPrompt areYouSure = null;
				// Only the non-production site is named, followed by the session name.
				if( realSessInfo.getProductionRole().equals("H1") )
				{
					areYouSure = new CmdPrompt( "IWNR1891W", new String[]{site2Names, sessionName}, result.getBaseDate(), 0 );
				}
				else
				{
					areYouSure = new CmdPrompt( "IWNR1891W", new String[]{site1Names, sessionName}, result.getBaseDate(), 0 );
				}
				
				prompts.add( areYouSure );
				sessImage = null;
			}
			else if( cmd.equals("Enable Copy to Site 1") )
			{
				CmdPrompt areYouSure = null;
				// The named site is the one the command targets, not the production site; the site
				// 2 variant below differs only in that argument.
				areYouSure = new CmdPrompt( "IWNR1834W", new String[]{site1Names, sessionName}, result.getBaseDate(), 3 );
				
				prompts.add( areYouSure );
				sessImage = null;
			}
			else if( cmd.equals("Enable Copy to Site 2") )
			{
				CmdPrompt areYouSure = null;
				areYouSure = new CmdPrompt( "IWNR1834W", new String[]{site2Names, sessionName}, result.getBaseDate(), 3 );
				
				prompts.add( areYouSure );
				sessImage = null;
			}
			else if( cmd.equals("Re-enable Copy to Site 1") )
			{
				CmdPrompt areYouSure = null;
				// Same shape as the enable branches but with message IWNR1835W.
				areYouSure = new CmdPrompt( "IWNR1835W", new String[]{site1Names, sessionName}, result.getBaseDate(), 3 );
				
				prompts.add( areYouSure );
				sessImage = null;
			}
			else if( cmd.equals("Re-enable Copy to Site 2") )
			{
				CmdPrompt areYouSure = null;
				areYouSure = new CmdPrompt( "IWNR1835W", new String[]{site2Names, sessionName}, result.getBaseDate(), 3 );
				
				prompts.add( areYouSure );
				sessImage = null;
			}
			else if( cmd.equals("Set Production to Site 1") )
			{
				CmdPrompt areYouSure = null;
				// Names the site that is to become production.
				areYouSure = new CmdPrompt( "IWNR1868W", new String[]{site1Names, sessionName}, result.getBaseDate(), 3 );
				
				prompts.add( areYouSure );
				sessImage = null;
			}
			else if( cmd.equals("Set Production to Site 2") )
			{
				CmdPrompt areYouSure = null;
				areYouSure = new CmdPrompt( "IWNR1868W", new String[]{site2Names, sessionName}, result.getBaseDate(), 3 );
				
				prompts.add( areYouSure );
				sessImage = null;
			}
			else if( cmd.equals("Free Journal Space") )
			{
				CmdPrompt areYouSure = null;
				String journalSiteNames = null;
				// In "Target Available" the production-side site is named with IWNR1879W; in any
				// other state the non-production site is named with IWNR1880W.
				if( realSessInfo.getState().equals("Target Available") )
				{
					if( realSessInfo.getProductionRole().equals("H1") )
					{
						journalSiteNames = site1Names;
					}
					else
					{
						journalSiteNames = site2Names;
					}
					
					areYouSure = new CmdPrompt( "IWNR1879W", new String[]{journalSiteNames, sessionName}, result.getBaseDate(), 3 );
				}
				else
				{
					if( realSessInfo.getProductionRole().equals("H1") )
					{
						journalSiteNames = site2Names;
					}
					else
					{
						journalSiteNames = site1Names;
					}
					
					// journalSiteNames is passed twice, as the first and the third argument.
					areYouSure = new CmdPrompt( "IWNR1880W", new String[]{journalSiteNames, sessionName, journalSiteNames}, result.getBaseDate(), 3 );
				}
				
				prompts.add( areYouSure );
				sessImage = null;
			}
				
			// Runs for every command, including unmatched ones, and after the command-specific
			// prompt, so that prompt comes first in the list.
			CmdChecker.addPersistentReservePrompt( sessionName, cmd, result, prompts );
					
			CmdChecker.addNoCopyWarningPrompt( sessionName, cmd, result, prompts );
						
			// The array is sized to the list, so the toArray result holds exactly the collected
			// prompts in insertion order.
			result.setCmdPrompts( prompts.toArray( new CmdPrompt[prompts.size()] ) );
			// sessImage is null unless a start or recover branch built one.
			result.setSessionInfo( sessImage );
		}
		catch( Exception e )
		{
			// Exceptions stop here and are not rethrown, so setters not yet reached leave result
			// as the caller passed it.
			RMLog.log.exception( this, "checkCmd", e );
		}
		
		// Exit is logged on both the normal and the exception path.
		RMLog.log.exit( this, "checkCmd" );
	}
}
