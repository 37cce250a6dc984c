package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.Entity;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.PathBuildException;
import com.ibm.csm.common.hw.base.ess.AsyncPPRCControlPaths;
import com.ibm.csm.common.hw.base.ess.ESSPPRCCandidatePath;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.base.ess.PathFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.ess.ESSPathStateResult;
import com.ibm.csm.common.hw.results.ess.QueryCandidatePathsResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.hw.ess.ESSManager;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.gm.SharedMasterConfig;
import com.ibm.csm.server.session.driver.internal.ResultPackage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * This class will determine which ESS to use as the Master for a Global Mirror session
 * and establish the control paths from that ESS to the other ESS on the session.
 * 
 */
public class ESSGMMasterSelector implements Serializable
{
	/**
	 * Changing this value stops previously stored selectors from being deserialized.
	 */
	private static final long serialVersionUID = 1L;

	// Old Master fields, kept for backwards compatibility.  They are
	// migrated into a MasterCandidate by migrateMasterCandidate()
	private String masterESS = null;
	private AsyncPPRCControlPaths controlPaths = new AsyncPPRCControlPaths();
	private int masterLSS = 0;
	private int masterSSID = 0;

	// Master selection
	private MasterCandidate chosenMaster = null;
	/**
	 * The driver that is using this object
	 */
	private ESSGMDriver gmDriver = null;
	/**
	 * Not serialized, so after a reload only the current Master survives.
	 */
	private transient MasterCandidate prev_chosenMaster = null;

	// Control paths established by establishControlPaths that may need to be removed
	public ArrayList pathsToBeDeleted = new ArrayList();

	Hashtable missingPaths = new Hashtable();

	// cached ESS manager
	transient ESSManager proxy = null;

	/**
	 * Source boxes that were expected to be subordinates but are not,
	 * keyed and valued on the box name
	 */
	private Hashtable expectedBoxesNotSubs = new Hashtable();

	/**
	 * Hashtable containing the names of the boxes that 
	 * are established as subordinates
	 */
	private Hashtable boxesAlreadySubs = new Hashtable();

	/**
	 * Maps box name to a table of LSS (decimal string) to SSID (decimal string). The LSS keys must
	 * be plain decimal with no leading zeros, because lookups rebuild them with Integer.toString.
	 */
	Hashtable<String,Hashtable<String,String>> gmSrcBoxHash = new Hashtable<String,Hashtable<String,String>>();

	public ESSGMMasterSelector()
	{

	}

	/**
	 * Construct a new ESSGMMasterSelector object. Initialize the object with master configuration info from the
	 * <code>masterselector</code> parameter.  If master info needs to be preserved thru a HW operation, then
	 * use getMasterCandidate() to preserve the master information, then clear the master information using 
	 * clearMasterCandidate()
	 * @param driver The driver object that this object is associated with
	 * @param masterselector the master selector that will be set in this object
	 */
	public ESSGMMasterSelector(ESSGMDriver driver,ESSGMMasterSelector masterselector)
	{
		// The copied collections are the same instances as in masterselector, so changes made
		// through either selector are seen by both. The driver comes from the argument, not from
		// masterselector.
		gmDriver = driver;
		if (masterselector != null) 
		{ 
			chosenMaster = masterselector.getMasterCandidate();
			prev_chosenMaster = masterselector.prev_chosenMaster;
			pathsToBeDeleted = masterselector.pathsToBeDeleted;
			missingPaths = masterselector.missingPaths;
			proxy = masterselector.proxy;
			expectedBoxesNotSubs = masterselector.expectedBoxesNotSubs;
			boxesAlreadySubs = masterselector.boxesAlreadySubs;
			gmSrcBoxHash = masterselector.gmSrcBoxHash;
		}
	}

	public ESSManager getESSMgr()
	{
		// proxy is transient, so it is null again after deserialization and is looked up on first
		// use.
		if (proxy==null)
			proxy = CSM.getEssHwMgr();
		return proxy;
	}

	/** Constant containing name of property for trust Master control paths, false by default */
	public static transient String GM_TRUST_CONTROLPATHS = "gm.trustcontrolpaths";
	/** Constant containing name of property for user defined Master for a session */
	public static transient String USER_DEFINED_MASTER = "gm.master.";
	public static transient String PROP_ARG_SEPARATOR = ".";
	
	/** Constant containing the minimum value that user defined Master LSS value can be */
	public static transient int MIN_MASTER_LSS_DEFINED = -1;
	/** Constant containing the maximum value that user defined Master LSS value can be */
	public static transient int MAX_MASTER_LSS_DEFINED = 255;

	/**
	 * Set up the Master connection to be used for the session, using the stored gmSrcBoxHash.
	 * Choose an ESS as the Master out of the ESS in <code>gmSrcBoxHash</code>.
	 * Attempt to configure the Master to talk to each subordinate using 2 control
	 * paths.
	 * 
	 * The Master is chosen using the following rules:
	 * 1) If there is only one source box, it is used as the Master.
	 * 
	 * 2) If a Master has already been chosen (not in the initial state) or the Master
	 *    config is shared, the chosen control paths are validated.  If they are no longer
	 *    valid, the Master is terminated and the selection is redone.
	 * 
	 * 3) If the property file defines a Master for this session as
	 *    gm.master.<role>.<sessionName>=<Master> and that Master is a source box in the session,
	 *    it is used if {@link #GM_TRUST_CONTROLPATHS} is set or if it can connect to all other boxes.
	 *    
	 * 4) Otherwise the candidates are sorted by the number of connected boxes.  The first one
	 *    that already has 2 control paths to all other boxes is used; failing that, the first one
	 *    that can establish 2 control paths to, or at least connect to, all other boxes.
	 *    
	 * If only one control path is available to a subordinate, warning 2727W will be set for it.
	 *    
	 * @param sessionName the name of the session
	 * @param resultPack the ResultPackage containing errors/warnings from the operation
	 * @return true if a Master was able to be selected
	 */
	public boolean setupMasterConnection(String sessionName, Collection<String> boxesAlreadyMaxMasters, ResultPackage resultPack, ESSGMDriver driver, SharedMasterConfig sharedMasterConfig)
	{
		return (setupMasterConnection( getGmSrcBoxHash(), sessionName, 
				boxesAlreadyMaxMasters, resultPack, driver, sharedMasterConfig));
	}
	
	/**
	 * Call {@link #setupMasterConnection(Hashtable, String, Collection,ResultPackage, ESSGMDriver, int)} with the old session id set to -1.
	 */
	public boolean setupMasterConnection(Hashtable<String,Hashtable<String,String>> gmSrcBoxHash, String sessionName, Collection<String> boxesAlreadyMaxMasters, ResultPackage resultPack, ESSGMDriver driver)
	{
		return (setupMasterConnection(gmSrcBoxHash, sessionName, 
				boxesAlreadyMaxMasters, resultPack, driver, -1, null));
	}
	
	public boolean setupMasterConnection(Hashtable<String,Hashtable<String,String>> gmSrcBoxHash, String sessionName, Collection<String> boxesAlreadyMaxMasters, ResultPackage resultPack, ESSGMDriver driver, SharedMasterConfig sharedMasterConfig)
	{
		return (setupMasterConnection(gmSrcBoxHash, sessionName,
				boxesAlreadyMaxMasters, resultPack, driver, -1, sharedMasterConfig));
	}
	
	/**
	 * Set up the Master connection to be used for the session without a shared Master config.
	 * 
	 * @param oldSessionID session ID of previous session. Used to terminate the Master.
	 * @return true if the mastercandidate was able to be selected
	 */
	public boolean setupMasterConnection(Hashtable<String,Hashtable<String,String>> gmSrcBoxHash, String sessionName, Collection<String> boxesAlreadyMaxMasters, ResultPackage resultPack, ESSGMDriver driver, int oldSessionID)
	{ 
		return (setupMasterConnection(gmSrcBoxHash, sessionName, boxesAlreadyMaxMasters, resultPack, driver, oldSessionID, null));
	}
	
	public boolean setupMasterConnection(Hashtable<String,Hashtable<String,String>> gmSrcBoxHash, String sessionName, Collection<String> boxesAlreadyMaxMasters, ResultPackage resultPack, ESSGMDriver driver, int oldSessionID, SharedMasterConfig sharedMasterConfig)
	{
		Log.entry(this, "setupMasterConnection ", " ESSs " + gmSrcBoxHash);

		this.gmSrcBoxHash = gmSrcBoxHash;

		gmDriver = driver;
		boolean foundMaster = false;
		// Two copies of the key set: only the candidate list is pruned below, while
		// allGMSourceBoxes remains the full target list handed to every MasterCandidate.
		ArrayList<String> potentialMasterBoxes = new ArrayList<String>(gmSrcBoxHash.keySet());
		ArrayList<String> allGMSourceBoxes = new ArrayList<String>(gmSrcBoxHash.keySet()); //Used to send along to accomodate boxes already defined as Masters
		MasterCandidate chosenCandidate = null;
		boolean keepSameMaster = false;
		boolean masterFromAnotherSession = false;

		// The role is the text before the first "-". For example, "H1-H2" gives "H1" and the
		// property key "gm.master.H1.<sessionName>". The sequence must contain "-", otherwise
		// substring throws StringIndexOutOfBoundsException.
		String gmRole = driver.xdRelationshipSeq.substring(0,driver.xdRelationshipSeq.indexOf("-"));
		String userDefinedMasterString = USER_DEFINED_MASTER + gmRole + PROP_ARG_SEPARATOR + sessionName;

		Log.trace(this, "setupMasterConnection", "Search prop file for " + userDefinedMasterString);
		// Null when the property is unset. It is only used if it exactly matches (case-sensitive)
		// one of this session's source boxes.
		String userDefinedMaster = CSMConfiguration.get(userDefinedMasterString,null);
		Log.info(this, "setupMasterConnection", "userDefinedMaster is " + userDefinedMaster);

		// False when the property is unset.
		boolean trustcontrolpaths = CSMConfiguration.get(GM_TRUST_CONTROLPATHS, false);
		Log.info(this, "setupMasterConnection", "trustControlPaths = " + trustcontrolpaths);

		ArrayList<MasterCandidate> masterCandidateList = new ArrayList<MasterCandidate>();
		// Without a stored Master, a non-initial state would send the code into the validation
		// branch, which needs a Master to check. Resetting to 0 makes the selection below start
		// from scratch.
		if (getMasterCandidate() == null && driver.getState() != ESSGMDriver.STATE_NO_SESSION)
		{
			// Lost State data for some reason
			driver.setState(ESSGMDriver.STATE_NO_SESSION);
		}
		// Allow for a master config shared between the 2 peer driver objects
		boolean masterConfigIsShared = false;
		if ( getMasterCandidate() != null
				&& sharedMasterConfig != null
				&& sharedMasterConfig.isMasterConfigShared() )
		{
			masterConfigIsShared = true;
		}
		
		if (!foundMaster) 
		{
			// if there is only one gm source box on the hashtable, then 
			// keep the same master
			if (allGMSourceBoxes.size() == 1) 
			{
					Log.info(this, "setupMasterConnection", "there is only one gm source box so no paths need to be checked");
					foundMaster = true;
					// a session that is already running keeps the info about its master
					if ((driver.getState() != ESSGMDriver.STATE_NO_SESSION) && (null != getMasterCandidate()) || masterConfigIsShared)
					{
						keepSameMaster = true;
						chosenCandidate = getMasterCandidate();
						Log.trace(this, "setupMasterConnection", "the session is still running and we don't need to check control paths...keep the same Master info");
					}
					else
					{
						chosenCandidate = new MasterCandidate(allGMSourceBoxes.get(0));
					}
			}
			else if ((driver.getState() != ESSGMDriver.STATE_NO_SESSION) && (null != getMasterCandidate()) || masterConfigIsShared)
			{
				// Not in INITIAL state which indicates that 
				// a Master has already been chosen.  Check if Master can talk to all subs
				Log.info(this, "SetupMasterConnection", "a Master has already been chosen...check control paths for " + getMaster());                                    

				chosenCandidate = getMasterCandidate();
				// targetBoxPathMap is transient, so a Master restored from storage has no target
				// map until this runs. initialize queries the hardware afresh but leaves
				// chosenControlPaths alone, so the stored choices are then checked against current
				// paths.
				chosenCandidate.initialize(getMaster(), allGMSourceBoxes, true);
				masterCandidateList.add(chosenCandidate);
				if (!chosenCandidate.validateChosenControlPaths())
				{
					
					// The previously chosen control paths aren't valid anymore,
					// attempt to redo the master selection.

					Log.info(this, "setupMasterConnection", "We were unable to validate the chosen paths");
					
					if (masterConfigIsShared)
					{
						Log.info(this, "setupMasterConnection", "config is shared, setup master connection");
						// The five-argument overload passes old session id -1 and no shared
						// config. The second pass therefore never takes the shared branch and does
						// not terminate under the previous session id.
						return setupMasterConnection(gmSrcBoxHash, sessionName, boxesAlreadyMaxMasters, resultPack, driver);
					}
					
					try
					{
						// Terminate previous Master 
						driver.terminateMaster(RMUtil.getFormattedDate(new Date()),oldSessionID); 
						Log.info(this, "setupMasterConnection", "Master has terminated so now call setupMasterConnection again to redo the entire Master configuration");
						// Call setupMasterConnection again
						driver.setMasterSelection(this);
						// The recursive call passes old session id -1, so the previous session id
						// is only used for the terminate above.
						return setupMasterConnection(gmSrcBoxHash, sessionName, boxesAlreadyMaxMasters, resultPack, driver);
					}
					catch (ControlException ce)
					{
						Log.exception(this, "exception terminating master session", ce);
						foundMaster = false;
					}
				}
				else
				{
					// Use the same Master definition and pick up pre-existing paths
					keepSameMaster = true;
					foundMaster = true;
				}
			}
			else
			{
				if (userDefinedMaster != null && allGMSourceBoxes.contains(userDefinedMaster))
				{
					Log.info(this, "setupMasterConnection", "properties file has defined a Master " + userDefinedMaster);
					chosenCandidate = new MasterCandidate(userDefinedMaster, allGMSourceBoxes);

					masterCandidateList.add(chosenCandidate);

					// With trust set, no path checks run and chosenControlPaths stays empty.
					// boxChosen then records no control paths and no subordinates for this Master.
					if(trustcontrolpaths)
					{
						foundMaster=true;
					}
					else if (chosenCandidate.canGetTwoControlPathsToAllOtherBoxes())
					{
						Log.info(this, "setupMasterConnection", chosenCandidate.getBoxName() + " was able to get 2 control paths to all other boxes - user defined master is valid.");
						foundMaster = true;
					} 
					else if (chosenCandidate.getNumberOfConnectedBoxes() == chosenCandidate.getNumberOfSubordinateBoxes())
					{
						Log.info(this, "setupMasterConnection", chosenCandidate.getBoxName() + " was not able to get 2 control paths for all other boxes - but user defined master can still connect to all boxes.");
						foundMaster = true;
					}
					else
					{
						Log.info(this, "setupMasterConnection", chosenCandidate.getBoxName() + " could not get connections to all of the boxes");
					}
				} 
				else
				{
					Log.info(this, "setupMasterConnection", "Need to choose a Master out of all the gm src boxes");
					// Boxes at their Master limit are dropped only as candidates. They stay in
					// allGMSourceBoxes, so they can still be subordinates.
					if (boxesAlreadyMaxMasters != null)
						potentialMasterBoxes.removeAll(boxesAlreadyMaxMasters);
					if (potentialMasterBoxes.isEmpty())
					{
						resultPack.setAdditionalMsg(new CmdResult("IWNR2731E", new String[0]));
						Log.exit(this, "setupMasterConnection", "Could not choose master - all source boxes already have max masters on them");
						return foundMaster;
					}
					// First create all MasterCandidates
					Iterator masterCandidateIter;
					Iterator<String> it = potentialMasterBoxes.iterator();
					while(it.hasNext())
					{
						String potentialMasterName = it.next();
						// Create new MasterCandidate, which queries the
						// paths to all other boxes in the session
						MasterCandidate candidate = new MasterCandidate(potentialMasterName, allGMSourceBoxes);
						masterCandidateList.add(candidate);
					}
					//then sort
					MasterCandidateComparator comparator = new MasterCandidateComparator();
					// Most connected boxes first, ties put names starting with "2105" last. The
					// two passes below therefore try the best-connected candidates first.
					Collections.sort(masterCandidateList,comparator);
					// iterate thru all MasterCandidates looking for existing paths
					masterCandidateIter = masterCandidateList.iterator();

					// First pass changes no hardware: it looks only for a candidate whose existing
					// paths already have two good ports to every target.
					while (!foundMaster && masterCandidateIter.hasNext())
					{
						MasterCandidate candidate = (MasterCandidate)masterCandidateIter.next();
						Log.trace(this, "setupMasterConnection", "Checking to see if " + candidate.getBoxName() + " has 2 control paths to all other boxes");

						if (candidate.hasTwoControlPathsToAllOtherBoxes())
						{
							Log.trace(this, "setupMasterConnection", candidate.getBoxName() + " already has control paths to all other boxes - use as master.");
							foundMaster = true;
							chosenCandidate = candidate;
						}
					}

					// Reset to beginning of list
					masterCandidateIter = masterCandidateList.iterator();
					// Second pass may establish paths. It stops at the first candidate that gets
					// two paths everywhere or at least reaches every target. Candidates after it
					// are never tried.
					while (!foundMaster && masterCandidateIter.hasNext())
					{
						MasterCandidate candidate = (MasterCandidate)masterCandidateIter.next();
						Log.trace(this, "setupMasterConnection", "Checking to see if " + candidate.getBoxName() + " CAN establish 2 control paths to all other boxes");
						if (candidate.canGetTwoControlPathsToAllOtherBoxes())
						{
							Log.trace(this, "setupMasterConnection", candidate.getBoxName() + " was able to get 2 control paths to all other boxes - use as master.");
							foundMaster = true;
							chosenCandidate = candidate;
						}
						else if (candidate.getNumberOfConnectedBoxes() == candidate.getNumberOfSubordinateBoxes())
						{
							Log.trace(this, "setupMasterConnection", candidate.getBoxName() + " was not able to get 2 control paths for all other boxes - but can still connect to all boxes.");
							foundMaster = true;
							chosenCandidate = candidate;
						}
						else
						{
							// Only paths this candidate created from scratch (pathsToCleanUp) are
							// removed. A path topped up from one to two ports is not in that list
							// and stays as established.
							candidate.cleanUpControlPaths();
						}
					}
				}
			}
		}

		if (!foundMaster)
		{
			Log.error(this, "setupMasterConnection", "No master was found!!!!");
			// No possible candidates found - set results
			for (MasterCandidate candidate : masterCandidateList)
			{
				Iterator<CmdResult> candidateResults = candidate.results.iterator();
				while (candidateResults.hasNext())
				{
					CmdResult result = candidateResults.next(); 
					resultPack.setAdditionalMsg(result);
				}
			}
		}
		else if (!keepSameMaster)
		{
			// master was selected.
			Log.info(this, "setupMasterConnection: new Master defined ", chosenCandidate.toString());

			if (masterFromAnotherSession)
				chosenCandidate.boxChosen(resultPack, sessionName, true);
			else
				chosenCandidate.boxChosen(resultPack, sessionName, keepSameMaster);
		} 
		else
		{
			Log.info(this, "setupMasterConnection Master is the same as before ", chosenCandidate.toString());
			// With the same Master kept, boxChosen rebuilds control paths and subordinates from
			// chosenControlPaths but leaves the Master LSS and SSID unchanged.
			chosenCandidate.boxChosen(resultPack, sessionName, keepSameMaster);
		}
		return foundMaster;
	}
	/**
	 * Build a control path from the Master to targetESS using the information in essBoxes
	 * @param targetESS - ESS to be target of the control path
	 * @param essBoxes - hashtable containing the lss / ssid tables of the ESSs
	 * @return boolean path was built to target or not
	 */
	public boolean establishControlPath(String targetESS, Hashtable essBoxes)
	{
		// Uses the first key of the target's table. Hashtable key order is not insertion order, so
		// "first" is whatever keySet returns. An empty table throws
		// ArrayIndexOutOfBoundsException.
		Log.entry(this, "establishControlPath", " targetESS " + targetESS);
		int targetLSS = 0;
		int targetSSID = 0;
		boolean pathAdded = false; 

		Hashtable sourceBoxLssSsidTable = (Hashtable)essBoxes.get(targetESS);
		if (sourceBoxLssSsidTable == null)
		{
			Log.warning(this, "establishControlPath ", "No Hashtable entry for " + targetESS);
			return false;
		}

		// Get all sourceBoxLssSSID keys 
		Collection LSSList = sourceBoxLssSsidTable.keySet();
		Object[] LSSarray = LSSList.toArray(); 

		targetLSS = Integer.parseInt((String)LSSarray[0]);
		targetSSID = Integer.parseInt((String)sourceBoxLssSsidTable.get((String)LSSarray[0]));

		// Build ESSPathIdentification from the Master to the target
		ESSPathIdentification path = new ESSPathIdentification(getMaster(), 
				getMasterSSID(), getMasterLSS(),
				targetESS, targetSSID, targetLSS);

		Log.trace(this, "establishControlPath ", " path object = " + path);

		path.setPathType(1);

		PathFlags flags = new PathFlags(1, new int[]{1, 901});

		pathAdded = hwPathCmd(path,flags);

		return pathAdded;
	}

	/**
	 * Build control paths from sourceESS to other ESSs using the information in essBoxes
	 * attempt to get 2 control paths if only one was found then - try for second again with
	 * same source and target port.
	 * control paths added to controlPaths
	 * path objects added to pathToBeDeleted so they can be undone later if needed
	 *
	 * @param sourceESS - ESS to be source of control paths
	 * @param essList - collection of strings with other ESS to make targets
	 * @param essBoxes - hashtable containing arrays of target lss / ssid
	 * @param controlPaths - piggy-backed to instigator for processing
	 * @param queryPathSourceESSTable - hash already created that may have data from queries on paths
	 * @param groupResults = collection of messages if required
	 * @return boolean path was built to targets or not
	 * If this returns false, the caller needs to get to all the paths and tear them down
	 */
	public boolean establishControlPaths(String sourceESS, Collection essList, Hashtable essBoxes, AsyncPPRCControlPaths controlPaths, Hashtable queryPathSourceESSTable, ArrayList groupResults, String sessionName, ESSPathIdentification alreadyEstPath)
	{
		Log.entry(this, "establishControlPaths", " sourceESS =" + sourceESS + " essList =" + essList);
		Hashtable sourceBoxLssSsidTable = new Hashtable();
		Object[] sourceLSSarray = null;
		Hashtable targetBoxLssSsidTable = new Hashtable();
		Object[] targetLSSarray = null;
		Hashtable sourceLSSObjectTable = new Hashtable();
		queryPathsData qpData = null;
		// LSSs of the source box pulled from the element catalog
		ArrayList ecLSSArrayList = new ArrayList();
		Object[] pathLSSArray = null;
		ArrayList singlePathConnections = new ArrayList();

		Object[] ecLSSarray = null;

		int targetLSS = 0;
		int targetSSID = 0;
		int sourceLSS = 0;
		int sourceSSID = 0;
		int sourcePortAlreadyUsed = -1;
		int sourceLSSAlreadyUsed = -1;
		int targetPortAlreadyUsed = -1;
		int targetLSSAlreadyUsed = -1;

		boolean alreadyHaveOnePath = false;

		// The first port pair of an existing path is excluded from the candidate ports below. It
		// is later combined as the second port pair, or re-added alone if nothing better works.
		if (alreadyEstPath != null) {
			try {
				sourcePortAlreadyUsed = alreadyEstPath.getPathSourcePorts()[0];
				sourceLSSAlreadyUsed = alreadyEstPath.getSourceLSS();
				targetPortAlreadyUsed = alreadyEstPath.getPathTargetPorts()[0];
				targetLSSAlreadyUsed = alreadyEstPath.getTargetLSS();
				alreadyHaveOnePath = true;
				Log.info(this, "establishControlPaths", "Have this path " + alreadyEstPath.getSourceBoxName() + ":" + sourceLSSAlreadyUsed + ":" + sourcePortAlreadyUsed + "->" + alreadyEstPath.getTargetBoxName() + ":" + targetLSSAlreadyUsed + ":" + targetPortAlreadyUsed);
			}
			catch (Exception e1) {
				Log.exception(this, "exception", e1);
			}
		}
		boolean pathAdded = false; //Assume failure
		
		// Common to all establish control Paths
		ECMgr ecMgr = CSM.getECMgr();

		// Source LSS information
		sourceBoxLssSsidTable = (Hashtable)essBoxes.get(sourceESS);
		// The keys of this table are the AB LSSs of the source box. The LSS loop below reads
		// sourceLSSarray, so essBoxes must hold an entry for sourceESS with at least one LSS.
		if (sourceBoxLssSsidTable != null)
		{
			// Get all sourceBoxLssSSID keys
			Collection sourceLSSList = sourceBoxLssSsidTable.keySet();
			sourceLSSarray = sourceLSSList.toArray();
			Log.info(this, "establishControlPaths", "1st sourceLSS " + (String) sourceLSSarray[0]);
			sourceLSS = Integer.parseInt((String) sourceLSSarray[0]);
			// The lookup uses Integer.toString of the parsed key, so keys must be plain decimal.
			// For example, "16" works, but "016" parses to 16 and then looks up "16", which is
			// missing.
			sourceSSID = Integer.parseInt((String) sourceBoxLssSsidTable.get(Integer.toString(sourceLSS)));
		}
		else
		{
			Log.warning(this, "establishControlPaths", " could not find a sourceBoxLssSsidTable for " + sourceESS);
		}

		// Get the hash of lss objects already created
		sourceLSSObjectTable = (Hashtable) queryPathSourceESSTable.get(sourceESS);
		// This table is owned by the caller and updated below after each added path. Later targets
		// and later calls see the per-LSS path counts grow.
		if (sourceLSSObjectTable != null)
		{
			Collection pathLSSList = sourceLSSObjectTable.keySet();
			pathLSSArray = pathLSSList.toArray();
		}
		
		Iterator addPath = essList.iterator();
		// iterate thru the subordinate boxes
		while (addPath.hasNext())
		{
			String targetESS = (String)addPath.next();


			// Target LSS information
			targetBoxLssSsidTable = (Hashtable)essBoxes.get(targetESS);
			if (targetBoxLssSsidTable == null)
			{
				Log.warning(this, "establishControlPaths ", "***No Hashtable entry for " + targetESS);
				return false;
			}

			// Get all targetBoxLssSSID keys 
			Collection targetLSSList = targetBoxLssSsidTable.keySet();
			targetLSSarray = targetLSSList.toArray(); 

			targetLSS = Integer.parseInt((String)targetLSSarray[0]);
			targetSSID = Integer.parseInt((String)targetBoxLssSsidTable.get((String)targetLSSarray[0]));
			Log.info(this, "establishControlPaths target info", " targetESS=" + targetESS + " targetLSS=" + targetLSS + " targetSSID=" + targetSSID);

			QueryCandidatePathsResult qcPath=null;
			String targetWWNN=null, sourceWWNN=null;
			try{
				// Retrieve target WWNN from EC
				Hashtable ecTable = new Hashtable();
				// The % wildcards make this a contains-match on the element id. With several
				// matches, the last entity returned is the one used.
				ecTable.put("elementID", "%" + targetESS + "%");
				ecTable.put("parentID", "PARENT");
				ElementCatalogResult dbResult = ecMgr.getElement(ecTable);
				Element elm = null;
				if (dbResult.getResultType() == CmdResult.INFO)
				{
					//there should only be one
					for (int i = 0; i < dbResult.getEntities().length; i++)
					{
						elm = (Element) dbResult.getEntities()[i];
					}
					targetWWNN = elm.getNickname();
					Log.trace(this, "establishControlPaths ", " element catalog call worked for tgt " + targetESS);
				}
				else
				{
					Log.trace(this, "establishControlPaths ", " element catalog call failed for  tgt " + targetESS);
				}
				// retrieve source WWNN from EC
				ecTable.put("elementID","%" +sourceESS + "%");	
				ecTable.put("parentID", "PARENT");
				ElementCatalogResult sdbResult = ecMgr.getElement(ecTable);
				Element selm = null;
				if (sdbResult.getResultType() == CmdResult.INFO)
				{
					//there should only be one
					for (int i = 0; i < sdbResult.getEntities().length; i++)
					{
						selm = (Element) sdbResult.getEntities()[i];
					}
					sourceWWNN = selm.getNickname();
					Log.trace(this, "establishControlPaths ", " element catalog call worked for  src " + sourceESS);
				}
				else
				{
					Log.trace(this, "establishControlPaths ", " element catalog call failed for  src " + sourceESS);
				}	

				Log.info(this, "establishControlPaths ", " queryCandidatePath , pathtype 1, sourceESS " +sourceESS + ", sourceLSS " + sourceLSS + ", sourceSSID " + sourceSSID +
						", sourceWWNN " + sourceWWNN + ", targetESS " +targetESS + ", targetLSS " + targetLSS + ", targetSSID " + targetSSID + ", targetWWNN "+ targetWWNN);
				// query the candidate paths between source and target
				qcPath = getESSMgr().queryCandidatePaths(1,sourceESS,sourceLSS,sourceSSID,sourceWWNN,targetESS,targetLSS,targetSSID,targetWWNN);
			}
			catch(Exception e){
				Log.exception(this, "saveExceptionResults ", e);
				return false;
			}
			// qcPath is non-null here because every exception above already returned.
			if (qcPath.getResultType() != CmdResult.INFO){
				Log.warning(this, "establishControlPaths ", " queryCandidatePath failed with " + qcPath.getMsgKey());
				return false;
			}
			
			ESSPPRCCandidatePath[] candPaths = qcPath.getCandidatePaths();
			for (int i = 0; i < candPaths.length; i++)
			{
				ESSPPRCCandidatePath z = candPaths[i];
				Log.trace(this, "establishControlPaths ", " candidatePaths " +z);
			}
			if (candPaths.length==0){
				Log.warning(this, "establishControlPaths ", " No candidate paths were returned to target " +targetESS + ".  This box " +sourceESS +" can not be master.");
				return false;
			}
			
			boolean moreSourceLSSs = true;
			boolean abDriverHasLSSs = true;
			boolean builtLSSList = false;
			boolean gotPaths = false;
			// abIndex and ecIndex are carried across passes so a retry resumes further along the
			// LSS lists instead of re-picking the same LSS.
			int abIndex = 0;
			int ecIndex = 0;
			
			// Each pass picks one source LSS and tries the candidate ports from it. A pass ends
			// when paths were added, no LSS is left (the method returns false), or a break leaves
			// the loop.
			while (moreSourceLSSs && !gotPaths){
				//one iteration will be made to make pass over AB LSSs until all LSsses are covered. 
				boolean haveLSSPathAssAvail=false;


				// Retrieve source LSSs from EC
				Hashtable ecTable = new Hashtable();
				ElementCatalogResult dbResult= new ElementCatalogResult();
				if (!builtLSSList){
					ecTable.put("elementID", "%"+sourceESS + ":LSS%");
					try{dbResult = ecMgr.getElement(ecTable);
					}
					catch(Exception e){
						Log.exception(this, "saveExceptionResults ", e);
						return false;
					}
					Element elm = null;
					if (dbResult.getResultType() == CmdResult.INFO)
					{
						for (int i = 0; i < dbResult.getEntities().length; i++)
						{
							elm = (Element) dbResult.getEntities()[i];
							String elementKey =  elm.getInternalName();
							int lastColon = elementKey.lastIndexOf(":");
							String LSSString = elementKey.substring(lastColon+1,elementKey.length());
							ecLSSArrayList.add(LSSString);
						}
						builtLSSList=true;
						Log.trace(this, "establishControlPaths ", " element catalog call worked pulling LSSs for " + sourceESS);
					}
					else
					{
						Log.trace(this, "establishControlPaths ", " element catalog call failed pulling LSSs for  " + sourceESS);
					}
				}
				ecLSSarray = ecLSSArrayList.toArray();
				// Non-AB LSSs from the element catalog are preferred. One is usable if it has
				// never been queried, or if it has fewer than 4 path objects and fewer than 7
				// paths in total.
				for(int i = ecIndex; i < ecLSSarray.length;i++){
					sourceLSS = Integer.parseInt((String)ecLSSarray[i]);
					//make sure we aren't trying to pull this lss from one of our potential ab lsses
					boolean abLSS = false;
					for(int x =0; x< sourceLSSarray.length; x++){
						int abSourceLSS = Integer.parseInt((String)sourceLSSarray[x]);
						if(sourceLSS == abSourceLSS){
							abLSS = true;
							Log.trace(this, "establishControlPaths ", " skipping AB LSS for sourceESS " +sourceESS + " LSS #" + sourceLSS);

						}
					}
					if(!abLSS)
					{
						ecIndex++;
						// if we've made it here we don't have an AB LSS
						//check to see if  we have too many paths already
						if(sourceLSSObjectTable !=null && sourceLSSObjectTable.containsKey(Integer.toString(sourceLSS))){
							qpData = (queryPathsData) sourceLSSObjectTable.get(Integer.toString(sourceLSS));
							if( qpData.pathObjects.size() < 4 && qpData.totalNumPaths < 7){
								//we're good
								Log.trace(this, "establishControlPaths ", " path object found for  " +sourceESS + " LSS " +sourceLSS + ". LSS pulled from EC, will attempt to use it.");
								haveLSSPathAssAvail=true;
								break;
							}
						}
						else{
							//means we've never done a query on this path object for this LSS
							Log.trace(this, "establishControlPaths ", " no path object for  " +sourceESS + " LSS " +sourceLSS +". LSS pulled from EC, will attempt to use it.");
							haveLSSPathAssAvail = true;
							break;
						}
					}
				}
				if(!haveLSSPathAssAvail){
					//we haven't found an LSS at all
					//walk through the ab lsses to see if we have one that has few enough paths for us to use for our config
					for(int i = abIndex; i < sourceLSSarray.length;i++){
						sourceLSS = Integer.parseInt((String)sourceLSSarray[i]);
						//check for too many paths
						if((sourceLSSObjectTable != null) && sourceLSSObjectTable.containsKey(Integer.toString(sourceLSS))){
							qpData = (queryPathsData) sourceLSSObjectTable.get(Integer.toString(sourceLSS));
							abIndex++;
							Log.trace(this, "establishControlPaths ", "checking AB counts qpData.pathObjects.size()" + qpData.pathObjects.size() + 
									" qpData.totalNumPaths " + qpData.totalNumPaths + " LSS " + sourceLSS);
							if( qpData.pathObjects.size() < 2 && qpData.totalNumPaths < 5){
								if(sourceBoxLssSsidTable != null && sourceBoxLssSsidTable.containsKey(Integer.toString(sourceLSS))){
									sourceSSID = Integer.parseInt((String)sourceBoxLssSsidTable.get(Integer.toString(sourceLSS)));
									haveLSSPathAssAvail = true;
									Log.trace(this, "establishControlPaths ", "have AB lss available " + sourceESS + " LSS " + sourceLSS);
									break;
								}
								else{
									Log.trace(this, "establishControlPaths ", " expected LSS not found on AB hash table for " +sourceESS + " LSS " +sourceLSS);
								}
							}
						}
						else{
							Log.trace(this, "establishControlPaths ", " expected path object not found on LSSObjectTable for " +sourceESS + " LSS " +sourceLSS);
							abIndex++;
							//get the SSID from the hash and get out of the loop
							if(sourceBoxLssSsidTable != null && sourceBoxLssSsidTable.containsKey(Integer.toString(sourceLSS))){
								sourceSSID=Integer.parseInt((String)sourceBoxLssSsidTable.get(Integer.toString(sourceLSS)));
								haveLSSPathAssAvail=true;
								// An AB LSS with no query data is taken as is, and this becomes
								// the last pass for this target.
								moreSourceLSSs=false;
								break;
							}
						}
					}
					if(!haveLSSPathAssAvail){
						//just quit...we don't have any more LSS available 
						Log.trace(this, "establishControlPaths ", " no more LSSs to try for this source  " +sourceESS );
						return false;
					}
				}
				//query the SSID for this lss
				if(haveLSSPathAssAvail){
					Log.trace(this, "establishControlPaths ", "about to query SSID: sourceESS  " +sourceESS +" LSS converted to hex " + Integer.toHexString(sourceLSS));
					// The catalog id carries the LSS as two-digit uppercase hex. For example, 10
					// becomes "A" and then "0A", and 200 becomes "C8".
					String lssStr = Integer.toHexString(sourceLSS).toUpperCase();
					if(lssStr.length() ==1)
						lssStr = "0"+lssStr;
					ecTable.put("elementID","%:" + sourceESS + ":LSS:%" +lssStr);
					try{dbResult = ecMgr.getElement(ecTable);
					}
					catch(Exception e){
						Log.exception(this, "saveExceptionResults ", e);
						return false;
					}
					Element elm = null;
					if (dbResult.getResultType() == CmdResult.INFO)
					{
						for (int i = 0; i < dbResult.getEntities().length; i++)
						{
							//there should really only be one
							elm = (Element) dbResult.getEntities()[i];

						}
					}else{
						Log.trace(this, "establishControlPaths ", " element catalog call failed for   sourceESS " + sourceESS + " sourceLSS " + sourceLSS + " targetESS " + targetESS + " SSID attempt.");
						break;
					}
					if(elm == null){
						Log.error(this, "establishControlPaths ", " ERROR*** elm is NULL, for some reason we could not get this SSID from the element catalog");
						return false;
					}
					//okay..all is good - now get the SSID
					Log.trace(this, "establishControlPaths ", " elm.getNickname() " + elm.getNickname());
					// The SSID is the element nickname read as decimal; it replaces any SSID
					// picked from the AB table above.
					sourceSSID = Integer.parseInt(elm.getNickname());


					Log.trace(this, "establishControlPaths ", " element catalog call worked for   sourceESS " + sourceESS + " sourceLSS " + sourceLSS + " pulled SSID " +sourceSSID + " targetESS " + targetESS);
				}
				//now we need to try to create a path on each lss to each lss.
				//step 1: create the path
				//assume failure - otherwise once path is added we need to break.
				int [] sourcePort = new int[1];
				int [] targetPort = new int[1];
				boolean [] autoGenPort = new boolean[1];

				int [] sourcePorts = new int[2];
				int [] targetPorts = new int[2];
				boolean [] autoGenPorts = new boolean[2];

				int workingPath = -1;
				boolean allPortsFailed = false;

				
				// The first port pair that can be added wins, skipping the pair of the existing
				// path. If it is the last candidate, no second pair exists, so it is recorded
				// right away as a one-port path.
				for(int i=0;i < candPaths.length ;i++){
					sourcePort[0] = candPaths[i].getSourcePort();
					targetPort[0] = candPaths[i].getTargetPort();
					autoGenPort[0] = true;	
					
					// Do not re-try the path we already have
					if (!(alreadyHaveOnePath) || (sourcePort[0] != sourcePortAlreadyUsed) || (targetPort[0] != targetPortAlreadyUsed )) {
						ESSPathIdentification path = new ESSPathIdentification(sourceESS,sourceSSID, sourceLSS, targetESS, targetSSID,targetLSS,sourcePort,targetPort,autoGenPort);
						path.setPathType(1);

						path.setSourceWWNN(sourceWWNN);
						path.setTargetWWNN(targetWWNN);
						PathFlags flags = new PathFlags(1,new int[]{1, 901});
						pathAdded = hwPathCmd(path,flags);
						if (pathAdded) {
							workingPath = i;
							Log.info(this, "establishControlPaths ", " path added call worked for  " +path.toString());

							if ( (workingPath + 1) >= candPaths.length) { // stop here as no other ports are available
								// We only got one port - log it and get out 
								Log.info(this, "establishControlPaths ", " got one..no other ports are available.");
								gotPaths = true;
								if (sourceLSSObjectTable == null) {
									sourceLSSObjectTable = new Hashtable();
								}
								if (!sourceLSSObjectTable.containsKey(Integer.toString(sourceLSS)) ) {
									qpData = new queryPathsData();
								}
								else {
									qpData = (queryPathsData) sourceLSSObjectTable.get(Integer.toString(sourceLSS)); 
								}
								// totalNumPaths sums port counts across path objects. For example,
								// one two-port path plus one one-port path gives
								// pathObjects.size() 2 and totalNumPaths 3, which the LSS limits
								// above test.
								qpData.totalNumPaths = qpData.totalNumPaths + path.getNumberOfPaths();
								qpData.pathObjects.add(path);
								sourceLSSObjectTable.put(Integer.toString(sourceLSS), qpData);
								queryPathSourceESSTable.put(sourceESS, sourceLSSObjectTable);
								// call the control path routine
								controlPaths.addControlPath(path);
								// Put the path on the list of paths to be deleted
								pathsToBeDeleted.add(path);

							}
							break;
						}
					}
				}
				if (workingPath == -1) {
					allPortsFailed = true;
					Log.info(this, "establishControlPaths ", " all ports failed for source LSS  " + sourceLSS + " targetLSS " + targetLSS); 
				} else if (!(alreadyHaveOnePath)) {
					// We have a port pair that will work, try to add
					// a second port pair to it
					for (int i=(workingPath+1);i<candPaths.length;i++) {
						Log.info(this, "establishControlPaths ", " got one..trying to re-establish with two paths");
						sourcePorts[0] = candPaths[workingPath].getSourcePort();
						targetPorts[0] = candPaths[workingPath].getTargetPort();
						autoGenPorts[0] = true;				
						sourcePorts[1] = candPaths[i].getSourcePort();
						targetPorts[1] = candPaths[i].getTargetPort();
						autoGenPorts[1] = true;					
						ESSPathIdentification path = new ESSPathIdentification(sourceESS,sourceSSID, sourceLSS, targetESS, targetSSID,targetLSS,sourcePorts,targetPorts,autoGenPorts);
						path.setPathType(1);
						path.setSourceWWNN(sourceWWNN);
						path.setTargetWWNN(targetWWNN);
						PathFlags flags = new PathFlags(1,new int[]{1, 901});
						pathAdded = hwPathCmd(path,flags);
						if (pathAdded) {
							gotPaths = true;
							Log.info(this, "establishControlPaths ", " 2 paths added call worked for  " +path.toString());
							if (sourceLSSObjectTable == null) {
								sourceLSSObjectTable = new Hashtable();
							}
							if (!sourceLSSObjectTable.containsKey(Integer.toString(sourceLSS)) ) {
								qpData = new queryPathsData();
							}
							else {
								qpData = (queryPathsData) sourceLSSObjectTable.get(Integer.toString(sourceLSS)); 
							}
							qpData.totalNumPaths = qpData.totalNumPaths + path.getNumberOfPaths();
							qpData.pathObjects.add(path);
							sourceLSSObjectTable.put(Integer.toString(sourceLSS), qpData);
							queryPathSourceESSTable.put(sourceESS, sourceLSSObjectTable);
							// call the control path routine
							controlPaths.addControlPath(path);
							// Put the path on the list of paths to be deleted
							pathsToBeDeleted.add(path);
							break;
						} else {
							Log.warning(this, "establishControlPaths ", " 2 paths call FAILED for  " +path.toString());
						}

					}
				}
				else {
					Log.trace(this, "establishControlPaths ", " got one..try adding in the one we already had");
					sourcePorts[0] = candPaths[workingPath].getSourcePort();
					targetPorts[0] = candPaths[workingPath].getTargetPort();
					autoGenPorts[0] = true;				

					sourcePorts[1] = sourcePortAlreadyUsed;
					targetPorts[1] = targetPortAlreadyUsed;

					Log.info(this, "establishControlPaths ", " s->t: " + sourceLSS + "->" + targetLSS + "  already: " + sourceLSSAlreadyUsed + "->" + targetLSSAlreadyUsed);
					// The existing pair gets autoGen false only when source and target LSS are
					// both the same as the existing path's.
					if ((sourceLSS == sourceLSSAlreadyUsed) && (targetLSS == targetLSSAlreadyUsed)) {
						autoGenPorts[1] = false;
						Log.trace(this, "establishControlPaths ", " NOT Autogen");
					} else {
						autoGenPorts[1] = true;
						Log.trace(this, "establishControlPaths ", " Autogen");
					}

					ESSPathIdentification path = new ESSPathIdentification(sourceESS,sourceSSID, sourceLSS, targetESS, targetSSID,targetLSS,sourcePorts,targetPorts,autoGenPorts);
					path.setPathType(1);
					path.setSourceWWNN(sourceWWNN);
					path.setTargetWWNN(targetWWNN);
					PathFlags flags = new PathFlags(1,new int[]{1, 901});
					pathAdded = hwPathCmd(path,flags);
					if (pathAdded) {
						gotPaths = true;
						Log.info(this, "establishControlPaths ", " got two paths including original path  " +path.toString());
						if (sourceLSSObjectTable == null) {
							sourceLSSObjectTable = new Hashtable();
						}
						if (!sourceLSSObjectTable.containsKey(Integer.toString(sourceLSS)) ) {
							qpData = new queryPathsData();
						}
						else {
							qpData = (queryPathsData) sourceLSSObjectTable.get(Integer.toString(sourceLSS)); 
						}
						qpData.totalNumPaths = qpData.totalNumPaths + path.getNumberOfPaths();
						qpData.pathObjects.add(path);
						sourceLSSObjectTable.put(Integer.toString(sourceLSS), qpData);
						queryPathSourceESSTable.put(sourceESS, sourceLSSObjectTable);
						// call the control path routine
						controlPaths.addControlPath(path);
						// Put the path on the list of paths to be deleted
						pathsToBeDeleted.add(path);
						break;
					} else {
						Log.warning(this, "establishControlPaths ", " 2 paths call FAILED for  " +path.toString());
					}

				}
				// Two paths could not be established - fall back to the single path we already had
				if (!gotPaths && alreadyHaveOnePath) {
					Log.info(this, "establishControlPaths ", " trying to re-establish single path");

					sourcePort[0] = sourcePortAlreadyUsed;
					targetPort[0] = targetPortAlreadyUsed;
					if ((sourceLSS == sourceLSSAlreadyUsed) && (targetLSS == targetLSSAlreadyUsed)) {
						autoGenPort[0] = false;
					} else {
						autoGenPort[0] = true;
					}
					ESSPathIdentification path = new ESSPathIdentification(sourceESS,sourceSSID, sourceLSS, targetESS, targetSSID,targetLSS,sourcePort,targetPort,autoGenPort);
					path.setPathType(1);
					path.setSourceWWNN(sourceWWNN);
					path.setTargetWWNN(targetWWNN);
					PathFlags flags = new PathFlags(1,new int[]{1, 901});
					pathAdded = hwPathCmd(path,flags);
					if (pathAdded) {
						Log.info(this, "establishControlPaths ", " re-added 1 path worked for  " +path.toString());
						if (sourceLSSObjectTable == null) {
							sourceLSSObjectTable = new Hashtable();
						}
						if (!sourceLSSObjectTable.containsKey(Integer.toString(sourceLSS)) ) {
							qpData = new queryPathsData();
						}
						else {
							qpData = (queryPathsData) sourceLSSObjectTable.get(Integer.toString(sourceLSS)); 
						}
						qpData.totalNumPaths = qpData.totalNumPaths + path.getNumberOfPaths();
						qpData.pathObjects.add(path);
						sourceLSSObjectTable.put(Integer.toString(sourceLSS), qpData);
						queryPathSourceESSTable.put(sourceESS, sourceLSSObjectTable);
						// call the control path routine
						controlPaths.addControlPath(path);
						// Put the path on the list of paths to be deleted
						pathsToBeDeleted.add(path);
						singlePathConnections.add(path);
						break;
					} else {
						//if we can't re-add the single path we will still want to add a new path to target
						allPortsFailed = true;
					}
				}
				// workingPath is not -1 here, because allPortsFailed is set whenever no candidate
				// port worked.
				if (!gotPaths && !allPortsFailed){
					Log.info(this, "establishControlPaths ", " trying to re-establish single path");
					sourcePort[0] = candPaths[workingPath].getSourcePort();
					targetPort[0] = candPaths[workingPath].getTargetPort();
					autoGenPort[0] = true;				

					ESSPathIdentification path = new ESSPathIdentification(sourceESS,sourceSSID, sourceLSS, targetESS, targetSSID,targetLSS,sourcePort,targetPort,autoGenPort);
					path.setPathType(1);
					path.setSourceWWNN(sourceWWNN);
					path.setTargetWWNN(targetWWNN);
					PathFlags flags = new PathFlags(1,new int[]{1, 901});
					pathAdded = hwPathCmd(path,flags);
					if (pathAdded) {
						gotPaths = true;
						Log.info(this, "establishControlPaths ", " re-added path worked for  " +path.toString());
						if (sourceLSSObjectTable == null) {
							sourceLSSObjectTable = new Hashtable();
						}
						if (!sourceLSSObjectTable.containsKey(Integer.toString(sourceLSS)) ) {
							qpData = new queryPathsData();
						}
						else {
							qpData = (queryPathsData) sourceLSSObjectTable.get(Integer.toString(sourceLSS)); 
						}
						qpData.totalNumPaths = qpData.totalNumPaths + path.getNumberOfPaths();
						qpData.pathObjects.add(path);
						sourceLSSObjectTable.put(Integer.toString(sourceLSS), qpData);
						queryPathSourceESSTable.put(sourceESS, sourceLSSObjectTable);
						// call the control path routine
						controlPaths.addControlPath(path);
						// Put the path on the list of paths to be deleted
						pathsToBeDeleted.add(path);
						singlePathConnections.add(path);
						break;
					}
					
				}
			}
		}
		// One IWNR2727W per target that ended with a single-port path from the fallback blocks.
		for (int i=0;i<singlePathConnections.size();i++) {
			Log.trace(this, "establishControlPaths ", "warning one control path 2727W set for  " + 
					((ESSPathIdentification)singlePathConnections.get(i)).toString());
			// The message names the session and the single path.
			groupResults.add(ESSGMDriver.messageCreate("IWNR2727W", 
					new String[] {sessionName,
							((ESSPathIdentification)singlePathConnections.get(i)).toString()}));

		}
		// Returns true once every target has been processed. Paths already added for earlier
		// targets stay in controlPaths and pathsToBeDeleted when a later target returns false.
		return true;
	}


	/**
	 * path establishment command that is used by both the control path build and
	 * the whole session path rebuild functions
	 */
	private boolean hwPathCmd(ESSPathIdentification path, PathFlags flags)
	{
		Log.entry(this, "hwPathCmd", " path" + path.getPathString());

		// Issue the path command between the source and target LSS
		CommandResult result = null;

		Log.info(this, "hwPathCmd", "about to issue path command with  flags " + flags);

		// Any non-zero result type counts as failure; only type 0 is success.
		result = getESSMgr().pathCommand(flags,path);
		Log.info(this, "hwPathCmd", "", 
				new String[] {"MsgKey :           " + result.getMsgKey(),
				"ICAT return code : " + result.getCommandReturnCode()});
		if (result.getResultType() != CmdResult.INFO)
		{
			Log.error(this,"hwPathCmd"," failed with" + result.getMsgKey() );
			return false;
		}

		return true;
	}

	/**
	 * Inner class for keeping track of info about the query paths command
	 */
	class queryPathsData{

		/**
		 * Sum of getNumberOfPaths over pathObjects for one source LSS. It starts at 0 for an LSS
		 * never queried.
		 */
		int totalNumPaths = 0;

		ArrayList pathObjects = new ArrayList();

	}
	class preallocatedControlPaths{
		ArrayList pathObjects = new ArrayList();
	}

	/**
	 * Set the new Master, saving the previous Master configuration first
	 */
	public void setMaster(MasterCandidate master)
	{
		Log.entry(this, "setMaster", "Master info is being modified");
		// Keeps exactly one level of history: each call overwrites the previous saved Master.
		storeMasterConfig();
		chosenMaster = master;
		Log.exit(this, "setMaster", "new Master config: " + toString());
	}

	private void storeMasterConfig()
	{
		Log.entry(this, "storeMasterConfig", "storing previous master configuration before setting new one");
		Log.trace(this, "storeMasterConfig", "old Master config: " + toString());
		prev_chosenMaster = getMasterCandidate();
		Log.exit(this, "storeMasterConfig");
	}

	public void restoreMasterConfig()
	{
		Log.entry(this, "restoreMasterConfig", "restoring the previous master configuration");
		// A second call without a new setMaster sets the Master to null. prev_chosenMaster is
		// transient, so after a reload there is nothing to restore.
		chosenMaster = prev_chosenMaster;
		prev_chosenMaster = null;
		Log.exit(this, "restoreMasterConfig");
	}

	public MasterCandidate getMasterCandidate()
	{
		return chosenMaster;
	}

	public void clearMasterCandidate()
	{
		chosenMaster = null;
	}

	public String getMaster()
	{
		if (getMasterCandidate() == null)
		{
			return null;
		}
		return getMasterCandidate().getBoxName();
	}

	/**
	 * Move the Master info stored on the old fields into a MasterCandidate
	 * @return true if a migration was done
	 */
	public boolean migrateMasterCandidate()
	{
		Log.entry(this, "migrateMasterCandidate", "check if migration necessary");
		boolean migrationNecessary = false;
		// After migration masterESS is null, so later calls do nothing. masterLSS and masterSSID
		// keep their old values but are no longer read.
		if (masterESS != null)
		{
			Log.trace(this, "migrateMasterCandidate", "Old master box field is filled in so migrate over to the new MasterCandidate");
			chosenMaster = new MasterCandidate(masterESS, masterLSS, masterSSID, controlPaths);
			masterESS = null;
			controlPaths = null;
			migrationNecessary = true;
		}
		Log.exit(this, "migrateMasterCandidate", "migration necessary = " + migrationNecessary);
		return migrationNecessary;
	}

	public AsyncPPRCControlPaths getControlPaths()
	{
		if (getMasterCandidate() != null)
		{
			return getMasterCandidate().getControlPaths();
		}
		// Callers always get a non-null object; with no Master it is a new empty one.
		return new AsyncPPRCControlPaths();
	}

	public int getMasterLSS()
	{
		if (getMasterCandidate() != null)
		{
			return getMasterCandidate().getMasterLSS();
		}
		// 0 is returned both for no Master and for a Master on LSS 0.
		return 0;
	}

	public int getMasterSSID()
	{
		if (getMasterCandidate() != null)
		{
			return getMasterCandidate().getMasterSSID();
		}
		return 0;
	}

	/**
	 * Inner class for keeping track of the Master info.  This class will
	 * attempt to establish 2 control paths from the source box to all of the boxes
	 * passed in as parameters. This class will NOT establish control paths to itself
	 * 
	 */
	public class MasterCandidate implements Serializable
	{
		/**
		 * Changing this value stops stored candidates from being deserialized.
		 */
		static final long serialVersionUID = 1689611852108355036L;
		private String boxName = null;
		private int masterLSS = 0;
		private int masterSSID = 0;
		private AsyncPPRCControlPaths controlPaths = new AsyncPPRCControlPaths();
		transient ArrayList<CmdResult> results = new ArrayList<CmdResult>(); // use for logging 
		private transient Hashtable targetBoxPathMap = new Hashtable();
		transient Element candidateBoxElement = null;
		transient Element[] candidateBoxLSSs = null;
		// Used to preserve the control paths that have been established
		// Key: name of the target box
		// Value: ESSPathIdentification of the control path to that box
		private Hashtable chosenControlPaths = new Hashtable();

		private ArrayList pathsToCleanUp = new ArrayList();

		public MasterCandidate(String boxName, Collection boxes)
		{
			Log.entry(this, "MasterCandidate()", "creating MasterCandidate for " + boxName);
			initialize(boxName,boxes,true);

		}

		/**
		 * Create a master candidate that will not have subordinates
		 * @param boxName
		 */
		public MasterCandidate(String boxName){
			Log.entry(this, "MasterCandidate()", "creating MasterCandidate for " + boxName + " which will not have subordinates");
			setBoxName(boxName);
		}

		/**
		 * Create an object to retrieve old control paths.
		 * @param boxName
		 */
		public MasterCandidate(String boxName, int masterLSS, int masterSSID, AsyncPPRCControlPaths controlPaths){
			setBoxName(boxName);
			setMasterLSS(masterLSS);
			setMasterSSID(masterSSID);
			setControlPaths(controlPaths);
		}

		/**
		 * Copy the master box, LSS, SSID and control paths of another MasterCandidate
		 */
		public MasterCandidate(MasterCandidate mc){
			setBoxName(mc.getBoxName());
			setMasterLSS(mc.getMasterLSS());
			setMasterSSID(mc.getMasterSSID());
			setControlPaths(mc.getControlPaths());
		}


		public void initialize(String sourceBoxName, Collection boxes, boolean excludeSourceFromTargets)
		{
			if (results == null)
				results = new ArrayList<CmdResult>();
			setBoxName(sourceBoxName);
			// The box must have a parent element in the catalog; getBoxElement returns null
			// otherwise.
			candidateBoxElement=getBoxElement(getBoxName());
			// The query returns all children of the box element; each is treated as an LSS when
			// paths are built from scratch.
			Hashtable masterCandidateLSSQuery = new Hashtable();
			masterCandidateLSSQuery.put("parentID", candidateBoxElement.getElementID());
			ElementCatalogResult dbResult = CSM.getECMgr().getElement(masterCandidateLSSQuery);

			if (dbResult.getResultType() == CmdResult.INFO){
				candidateBoxLSSs = (Element[])dbResult.getEntities();
			}else{
				Log.trace(this, "initialize", "could not get the Master lss list");
			}
			// Rebuilt on every call, so targets no longer in the session drop out.
			targetBoxPathMap = new Hashtable();
			Iterator boxIterator = boxes.iterator();
			// Create entries to target boxes
			while( boxIterator.hasNext() )
			{
				String targetBoxName = (String)boxIterator.next();
				// Case-insensitive match, so the candidate never gets a path entry to its own box.
				if( excludeSourceFromTargets && boxName.equalsIgnoreCase(targetBoxName))
				{
					// Do not establish path to own box
					continue;
				}
				// Every target starts with an empty list, so it counts as a subordinate even if no
				// path to it is found.
				targetBoxPathMap.put(targetBoxName, new ArrayList());
			}

			// Query all paths on the box to all other boxes in the session
			Log.info(this, "initialize", "begin querying paths for sourceBox " + sourceBoxName + " *************************************************");
			ESSPathStateResult pathQueryResult = getESSMgr().queryAllPaths(sourceBoxName);
			Log.info(this, "initialize", "end querying paths for sourceBox " + sourceBoxName + " ****************************************************");
			ESSPathIdentification[] paths = pathQueryResult.getThePaths();
			// An error is reported only when no paths came back. Paths returned alongside an error
			// result are still used.
			if (paths.length == 0 && pathQueryResult.getResultType() != CmdResult.INFO){
				Log.error(this, "initialize", pathQueryResult.toString() );
				results.add(new CmdResult("IWNR2706E", new String[]{pathQueryResult.getMsgKey(),getBoxName()}));
			}

			Log.info(this, "initialize", "Found " + paths.length + " paths on " + sourceBoxName);
			// Process the path responses
			// Only process those paths that are destined for a subordinate
			// in the session
			for (int i = 0; i<paths.length; i++) {
				// Paths to boxes outside the session have no list here and are ignored. Paths
				// whose ports are all in error are skipped, so such a target counts as having no
				// path.
				ArrayList pathList = (ArrayList)targetBoxPathMap.get(paths[i].getTargetBoxName());
				if (pathList != null){
					if(paths[i].getNumberOfErrorPaths() == paths[i].getNumberOfPaths()){
						Log.error(this, "initialize", "All paths were in an error state...not adding to the targetBoxPahtMap" );
					}else{
						Log.info(this, "intialize", "Adding path to targetBoxPathMap: Source box " + paths[i].getSourceBoxName() + ", Source LSS " + paths[i].getSourceLSS() + " Target Box " + paths[i].getTargetBoxName() + ", Target LSS " + paths[i].getTargetLSS() );
						pathList.add(paths[i]);
					}
				}
			}
			// sort the pathlists by number of good paths, most first
			Enumeration targetBoxPathLists = targetBoxPathMap.elements();
			while(targetBoxPathLists.hasMoreElements()){
				ArrayList pathsToTarget = (ArrayList)targetBoxPathLists.nextElement();
				// Most good paths first, so hasTwoControlPathsToBox meets a two-good path before
				// weaker ones.
				Collections.sort(pathsToTarget, new ESSPathIdComparator());
			}
		}

		public String getBoxName() {
			return boxName;
		}
		private void setBoxName(String boxName) {
			this.boxName = boxName;
		}

		public int getNumberOfConnectedBoxes(){

			// Before any path is chosen, this counts targets that have at least one usable path
			// from initialize. Once chosenControlPaths has entries, it counts those instead, and a
			// box reached by only one good path counts as connected. For example, with three
			// targets and chosen paths to two of them, the result is 2.
			if(chosenControlPaths.isEmpty()){
				// There are no paths chosen from candidate to subs
				int count = 0;
				Enumeration targetBoxPathsEnum = targetBoxPathMap.elements();
				while (targetBoxPathsEnum.hasMoreElements()){
					if (!((ArrayList)targetBoxPathsEnum.nextElement()).isEmpty()){ 
						count++;
					}
				}
				return count;
			}
			else{
				return chosenControlPaths.size();
			}
		}

		public int getNumberOfSubordinateBoxes(){
			return targetBoxPathMap.size();
		}
		public boolean hasTwoControlPathsToAllOtherBoxes()
		{
			Log.entry(this, "hasTwoControlPathsToAllOtherBoxes");
			Enumeration targetBoxNamesEnum = targetBoxPathMap.keys();
			boolean hasControlPaths = true;
			// Stops at the first target without two good paths. Boxes checked before it keep the
			// entries hasTwoControlPathsToBox put into chosenControlPaths. Those entries count in
			// getNumberOfConnectedBoxes, and canGetTwoControlPathsToBox returns true for those
			// boxes straight away.
			while( hasControlPaths && targetBoxNamesEnum.hasMoreElements())
			{
				String targetBoxName = (String)targetBoxNamesEnum.nextElement();
				hasControlPaths &=  hasTwoControlPathsToBox(targetBoxName);
			}		
			Log.exit(this, "hasTwoControlPathsToAllOtherBoxes", "hasControlPaths=" + hasControlPaths);
			return hasControlPaths;
		}

		public boolean hasTwoControlPathsToBox(String targetBoxName)
		{
			Log.entry(this, "hasTwoControlPathsToBox", targetBoxName);
			ArrayList pathList = (ArrayList)targetBoxPathMap.get(targetBoxName);
			if (pathList == null){
				Log.exit(this, "hasTwoControlPathsToBox", "invalid box passed in"); 
				return false;
			}
			Iterator pathIterator = pathList.iterator();
			while (pathIterator.hasNext()) {
				ESSPathIdentification essPathId = (ESSPathIdentification)pathIterator.next();
				// Records the first path with two or more good ports as the chosen path for this
				// box, as a side effect of the check.
				if (essPathId.getNumberOfGoodPaths() >= 2) {
					Log.exit(this, "hasTwoControlPathsToBox", getBoxName() + " has 2 good paths to " + targetBoxName + " from Master LSS " + essPathId.getSourceLSS() + " to Sub LSS " + essPathId.getTargetLSS());
					chosenControlPaths.put(targetBoxName,essPathId);
					return true;
				}
			}
			Log.exit(this, "hasTwoControlPathsToBox", getBoxName() + " does NOT have 2 good paths to " + targetBoxName); 
			return false;
		}

		public boolean validateChosenControlPaths()
		{
			Log.entry(this, "validateChosenControlPaths");
			Enumeration targetBoxNamesEnum = targetBoxPathMap.keys();
			boolean pathsValid = true;
			while (pathsValid && targetBoxNamesEnum.hasMoreElements())
			{
				String targetBoxName = (String)targetBoxNamesEnum.nextElement();
				Log.trace(this, "validateChosenControlPaths", "checking sub box: " + targetBoxName);
				
				ESSPathIdentification tpath = (ESSPathIdentification)chosenControlPaths.get(targetBoxName);
				// A target with no chosen path makes the whole set invalid.
				if (tpath == null)
				{
					pathsValid = false;
					break;
				}
				Log.info(this, "validateChosenControlPaths", "verifying chosen control path for sub box " + 
						targetBoxName + " : " + tpath.toString());
				ArrayList pathList = (ArrayList)targetBoxPathMap.get(targetBoxName);
				if (pathList == null)
				{
					continue;
				}
				Iterator pathIterator = pathList.iterator();
				boolean chosenPathFound = false;
				while (!chosenPathFound && pathIterator.hasNext())
				{
					ESSPathIdentification essPathId = (ESSPathIdentification)pathIterator.next();
					// The chosen path must still appear in the current hardware query. If it is
					// missing, chosenPathFound stays false and the set is invalid.
					if (tpath.equals(essPathId))
					{
						Log.trace(this, "validateChosenControlPaths", "chosen control path matches a path currently defined on the hw");
						if (essPathId.getNumberOfGoodPaths() >= 1)
						{
							chosenPathFound = true;
							Log.trace(this, "validateChosenControlPaths", getBoxName() + 
									" has at least 1 good path to " + targetBoxName + 
									" from Master LSS " + essPathId.getSourceLSS() + " to Sub LSS " + essPathId.getTargetLSS());   
						}
						else
						{
							Log.warning(this, "validateChosenControlPaths", getBoxName() + " does not have one or more good paths to " + targetBoxName + " from Master LSS " + essPathId.getSourceLSS() + " to Sub LSS " + essPathId.getTargetLSS() + 
									" attempt to reestablish the chosen path");

							PathFlags controlPathFlags = new PathFlags(1,new int[]{901});
							controlPathFlags.setLogPathResults(false);
							// Changes the stored chosen path itself to two paths before
							// re-establishing it.
							tpath.setNumberOfPaths(2);
							CommandResult estResult = getESSMgr().pathCommand(controlPathFlags, tpath);
							if (estResult.getResultType() == CmdResult.INFO)
							{
								Log.exit(this, "validateChosenControlPaths", "successfully reestablished chosen path from " + getBoxName() + " to " + targetBoxName + " from Master LSS " + tpath.getSourceLSS() + " to Sub LSS " + tpath.getTargetLSS());
								chosenPathFound = true;
							}
							else
							{
								// couldn't establish the path again.
								// we have to figure out if the path is still valid
								ESSPathStateResult epsr = getESSMgr().queryPathState(tpath);
								if (epsr.getResultType() != CmdResult.INFO)
								{
									Log.warning(this, "validateChosenControlPaths", getBoxName() + " couldn't determine state of reestablish for chosen path to box " + targetBoxName + 
											" from Master LSS " + tpath.getSourceLSS()  + 
											" and Sub LSS " + tpath.getTargetLSS() + " assume path is still valid");	
									// When the state of the re-established path cannot be read,
									// the path is taken as still valid.
									chosenPathFound = true;
								}
								else{
									ESSPathIdentification[] qpaths = epsr.getThePaths();
									for(int k=0; k<qpaths.length; k++)
									{
										ESSPathIdentification queriedPath = qpaths[k];
										if (queriedPath.getNumberOfGoodPaths() >= 1)
										{
											chosenPathFound = true;
											Log.trace(this, "validateChosenControlPaths", getBoxName() + " recreated at least 1 good path to " + targetBoxName + " from Master LSS " + essPathId.getSourceLSS() + " to Sub LSS " + essPathId.getTargetLSS());
										}
										else
										{
											Log.warning(this, "validateChosenControlPaths", getBoxName() + " failed recreating chosen path to " + targetBoxName + " from Master LSS " + essPathId.getSourceLSS() + " to Sub LSS " + essPathId.getTargetLSS());
										}
									}
								}
							}
						}
					}
				}
				if (!chosenPathFound)
					pathsValid = false;
			}
			Log.exit(this, "validateChosenControlPaths", "pathsValid:" + pathsValid);
			return pathsValid;
		}

		public boolean canGetTwoControlPathsToAllOtherBoxes()
		{
			Log.entry(this, "canGetTwoControlPathsToAllOtherBoxes");
			Enumeration targetBoxNamesEnum = targetBoxPathMap.keys();
			boolean canGetControlPaths = true;
			// Unlike hasTwoControlPathsToAllOtherBoxes, this loop goes on after a failure, so
			// every target box gets its own attempt. Any single-path result found along the way is
			// still recorded in chosenControlPaths. setupMasterConnection relies on that when it
			// then compares getNumberOfConnectedBoxes with getNumberOfSubordinateBoxes.
			while (targetBoxNamesEnum.hasMoreElements())
			{
				String targetBoxName = (String)targetBoxNamesEnum.nextElement();
				canGetControlPaths &=  canGetTwoControlPathsToBox(targetBoxName);
			}		
			Log.exit(this, "canGetTwoControlPathsToAllOtherBoxes", "could get 2 control paths from " + getBoxName() + " to all other boxes = " + canGetControlPaths);
			return canGetControlPaths;
		}

		public boolean canGetTwoControlPathsToBox(String targetBoxName)
		{
			Log.entry(this, "canGetTwoControlPathsToBox", targetBoxName);
			ArrayList pathList = (ArrayList)targetBoxPathMap.get(targetBoxName);
			if (pathList == null){
				Log.exit(this, "canGetTwoControlPathsToBox", "invalid box passed in"); 
				return false;
			}
			// A box already in chosenControlPaths counts as success, even if that entry holds a
			// single-port path.
			if (chosenControlPaths.containsKey(targetBoxName)){
				Log.exit(this, "canGetTwoControlPathsToBox", getBoxName() + " already has 2 good paths to " + targetBoxName);
				return true;
			}
			Log.warning(this, "canGetTwoControlPathsToBox", getBoxName() + " doesn't have 2 good paths to " + targetBoxName);
			ESSPathIdentification potentialPathId = null;
			Iterator pathIterator = pathList.iterator();
			while (pathIterator.hasNext()) {
				ESSPathIdentification essPathId = (ESSPathIdentification)pathIterator.next();
				if (essPathId.getNumberOfGoodPaths() == 1){
					Log.info(this, "canGetTwoControlPathsToBox", getBoxName() + " has 1 good path to  " + targetBoxName + " from Master LSS " + essPathId.getSourceLSS() + " to Sub LSS " + essPathId.getTargetLSS() + "...attempt to get another" );
					// Try to add 1 path from this source LSS to target LSS
					ESSPathIdentification newControlPaths = new ESSPathIdentification(essPathId);
					// Keeps the LSS pair of the one-good path but clears its ports, then asks for
					// two paths on that LSS pair.
					newControlPaths.clearPathPorts();
					newControlPaths.setNumberOfPaths(2);
					PathFlags controlPathFlags = new PathFlags(1,new int[]{901});
					controlPathFlags.setLogPathResults(false);
					CommandResult estResult = getESSMgr().pathCommand(controlPathFlags, newControlPaths);
					if (estResult.getResultType() == CmdResult.INFO)
					{
						Log.exit(this, "canGetTwoControlPathsToBox", getBoxName() + " established has 2 good paths to " + targetBoxName + " from Master LSS " + newControlPaths.getSourceLSS() + " to Sub LSS " + newControlPaths.getTargetLSS()); 
						chosenControlPaths.put(targetBoxName, newControlPaths);
						return true;
					}
					else 
					{
						// don't assume that no paths were established - query the lss to check the paths
						ESSPathStateResult epsr = getESSMgr().queryPathState(newControlPaths);
						if (epsr.getResultType() != CmdResult.INFO)
						{
							Log.info(this, "canGetTwoControlPathsToBox", getBoxName() + " could not get 2 good paths and couldn't determine state of previous good path to box " + targetBoxName + 
										" from Master LSS " + newControlPaths.getSourceLSS() + " and Sub LSS " + newControlPaths.getTargetLSS());  
							potentialPathId = newControlPaths;
						}
						else{
							ESSPathIdentification[] qpaths = epsr.getThePaths();
							for(int k=0; k<qpaths.length; k++)
							{
								ESSPathIdentification queriedPath = qpaths[k];
								if (queriedPath.getNumberOfGoodPaths() >= 1)
								{
									Log.info(this, "canGetTwoControlPathsToBox", getBoxName() + " failed to get 2 but still have 1 good path to  " + targetBoxName + " from Master LSS " + essPathId.getSourceLSS() + " to Sub LSS " + essPathId.getTargetLSS() );
									potentialPathId = newControlPaths;
								}
								else{
									Log.info(this, "canGetTwoControlPathsToBox", getBoxName() + " no longer even has 1 good path " + targetBoxName + " from Master LSS " + essPathId.getSourceLSS() + " to Sub LSS " + essPathId.getTargetLSS() );
								}
							}
						}
					}
				}
			}
			
			// A recorded single path still returns false, but the box now counts as connected in
			// getNumberOfConnectedBoxes.
			if (potentialPathId != null)
			{
				Log.exit(this, "canGetTwoControlPathsToBox", getBoxName() + " only has 1 good path to " + targetBoxName + " from Master LSS " + potentialPathId.getSourceLSS() + " to Sub LSS " + potentialPathId.getTargetLSS()); 
				chosenControlPaths.put(targetBoxName, potentialPathId);
				return false;
			}
			
			//Didn't have 1 good path.  Try to establish from scratch
			Log.info(this, "canGetTwoControlPathsToBox", getBoxName() + " has no paths defined to " + targetBoxName);
			// Needs the target box in the catalog; the box element's nickname is used as the
			// target WWNN.
			Element targetBoxElement = getBoxElement(targetBoxName);
			Element[] targetBoxLSSs = null;
			Hashtable targetBoxLSSQuery = new Hashtable();
			targetBoxLSSQuery.put("parentID", targetBoxElement.getElementID());
			ElementCatalogResult dbResult = CSM.getECMgr().getElement(targetBoxLSSQuery);
			if (dbResult.getResultType() != CmdResult.INFO){
				Log.exit(this, "cangettwoControlPathsToBox", "Unable to query for lsses on target box " + targetBoxName);
				return false;
			}else{
				targetBoxLSSs = (Element[])dbResult.getEntities();
			}
			// Attempt to create 2 paths from each master candidate LSS

			for (int i=0;i<candidateBoxLSSs.length;i++){

				int candidateSSID = Integer.parseInt(candidateBoxLSSs[i].getNickname());
				String candidateLSSstr = candidateBoxLSSs[i].getInternalName();
				// The LSS number is the text after the last ':' of the internal name, read as
				// decimal; the nickname is the SSID, also decimal.
				candidateLSSstr = candidateLSSstr.substring(candidateLSSstr.lastIndexOf(':')+1);
				int candidateLSSNum = Integer.parseInt(candidateLSSstr);
				String candidateWWNN = candidateBoxElement.getNickname();

				for (int j=0;j<targetBoxLSSs.length;j++) {
					int targetSSID = Integer.parseInt(targetBoxLSSs[j].getNickname());
					String targetLSSstr = targetBoxLSSs[j].getInternalName();
					targetLSSstr = targetLSSstr.substring(targetLSSstr.lastIndexOf(':')+1);
					int targetLSSNum = Integer.parseInt(targetLSSstr);
					String targetWWNN = targetBoxElement.getNickname();	
					ESSPathIdentification potentialControlPath = new ESSPathIdentification(getBoxName(),
							candidateSSID,candidateLSSNum,targetBoxName,targetSSID,targetLSSNum);
					potentialControlPath.setSourceWWNN(candidateWWNN);
					potentialControlPath.setTargetWWNN(targetWWNN);
					potentialControlPath.setNumberOfPaths(2);
					Log.trace(this, "canGetTwoControlPathsToBox", getBoxName() + " attempt to get paths to " + 
							targetBoxName + " from Master LSS " + potentialControlPath.getSourceLSS() + " to Sub LSS " + 
							potentialControlPath.getTargetLSS());
					PathFlags controlPathFlags = new PathFlags(1,new int[]{901});
					controlPathFlags.setLogPathResults(false);                                                        
					CommandResult estResult = getESSMgr().pathCommand(controlPathFlags,potentialControlPath);
					if (estResult.getResultType() == CmdResult.INFO)
					{
						Log.exit(this, "canGetTwoControlPathsToBox", getBoxName() + " established has 2 good paths to " + 
								targetBoxName + " from Master LSS " + potentialControlPath.getSourceLSS() + " to Sub LSS " 
								+ potentialControlPath.getTargetLSS()); 
						// Queued for cleanup because this path was created here, not found on the
						// hardware.
						chosenControlPaths.put(targetBoxName, potentialControlPath);
						pathsToCleanUp.add(potentialControlPath);
						return  true;
					}
					else if (estResult.getMsgKey().equals("IWNH1111E"))
					{
						Log.trace(this, "canGetTwoControlPathsToBox", getBoxName() + " has no candidate paths " +
								" from Master LSS " + potentialControlPath.getSourceLSS() + " to " + targetBoxName + " try the next Master LSS in the list");
						break;
					}
					else
					{
						// don't assume that no paths were established - query the lss to check the paths
						ESSPathStateResult epsr = getESSMgr().queryPathState(potentialControlPath);
						if (epsr.getResultType() != CmdResult.INFO)
						{
							Log.exit(this, "canGetTwoControlPathsToBox", getBoxName() + " had an error on establishing paths and couldn't determine how many paths might have been established to box " + targetBoxName + 
									" from Master LSS " + potentialControlPath.getSourceLSS() + " to Sub LSS " + potentialControlPath.getTargetLSS());  	
							// Added to the cleanup list because some paths may have been
							// established even though the command failed.
							pathsToCleanUp.add(potentialControlPath);
							return false;
						}
						ESSPathIdentification[] qpaths = epsr.getThePaths();
						for(int k=0; k<qpaths.length; k++)
						{
							ESSPathIdentification queriedPath = qpaths[k];
							if (queriedPath.getNumberOfGoodPaths() > 0)
							{
								Log.exit(this, "canGetTwoControlPathsToBox", getBoxName() + " established has at least 1 good paths to " + targetBoxName + " from Master LSS " + queriedPath.getSourceLSS() + " to Sub LSS " + queriedPath.getTargetLSS());
								chosenControlPaths.put(targetBoxName, queriedPath);
								pathsToCleanUp.add(queriedPath);
								// Any good path found after a failed establish is kept as the
								// chosen path and queued for cleanup, but the box still does not
								// count as having two paths.
								return  false; 
							}
							else
							{
								Log.warning(this, "canGetTwoControlPathsToBox", getBoxName() + " were not able to get ANY paths to " + targetBoxName + " from Master LSS " + potentialControlPath.getSourceLSS() + " to Sub LSS " + potentialControlPath.getTargetLSS());  
							}
						}
					}
				}
			}
			Log.exit(this, "canGetTwoControlPathsToBox", getBoxName() + " were NOT able to get 2 good paths to box " + targetBoxName);
			return false;
		}

		public void cleanUpControlPaths()
		{
			Log.entry(this, "cleanUpControlPaths");
			// The list is never cleared, so a second call repeats the same path commands. Results
			// are only logged, and a failed command does not stop the loop.
			if (pathsToCleanUp.isEmpty())
			{
				Log.exit(this, "cleanUpControlPaths", "Nothing to clean up");
				return;
			}
			Iterator it = pathsToCleanUp.iterator();
			while (it.hasNext())
			{
				ESSPathIdentification pathId = (ESSPathIdentification)it.next();
				PathFlags pathFlags = new PathFlags(0);
				CommandResult result = getESSMgr().pathCommand(pathFlags,pathId);
				Log.trace(this, "cleanUpControlPaths", result.toString());
			}
			Log.exit(this, "cleanUpControlPaths");
		}
		
		public void boxChosen(ResultPackage resultPack, String sessionName, boolean keepSameMaster)
		{
			final String METHOD = "boxChosen";
			// Rebuilt from scratch on every call; setBoxNotSubsList reads it afterwards to find
			// the boxes that are not subordinates.
			boxesAlreadySubs.clear();
			AsyncPPRCControlPaths asyncControlPaths = new AsyncPPRCControlPaths();
			// Set pprc control paths in Master selection
			Enumeration targetBoxes = chosenControlPaths.keys();
			while (targetBoxes.hasMoreElements())
			{
				String targetBox = (String)targetBoxes.nextElement();
				// keep track so that we can create the subordinates
				boxesAlreadySubs.put(targetBox,targetBox);
				ESSPathIdentification pathId = (ESSPathIdentification)chosenControlPaths.get(targetBox); 
				asyncControlPaths.addControlPath(pathId);
				// set warning 2727W if only 1 control path was established
				if (pathId.getNumberOfGoodPaths() == 1)
					resultPack.setAdditionalMsg("IWNR2727W",new String[] {sessionName,targetBox});
			}
			setControlPaths(asyncControlPaths);
			
			// Only pick the Master LSS when a new Master is chosen
			if (! keepSameMaster) {
				// Only a new Master takes an LSS from the properties file or the source box table;
				// a kept Master retains its LSS and SSID.
				boolean masterLSSfound = false;
				String userDefinedMasterString = CSMConfiguration.GM_USER_DEFINED_MASTER_LSS+""+sessionName;
				String masterLSSStr = CSMConfiguration.get(userDefinedMasterString);
							
				// The property value is read as hex. For example, "1A" gives 26 and the catalog id
				// "%<box>:LSS:1A". It is only used if that LSS element exists; its nickname gives
				// the SSID in decimal, and with several matches the last one wins.
				if (masterLSSStr != null){
					try {
						masterLSS = Integer.valueOf(masterLSSStr, 16);
						String masterLSSwithHex = masterLSS + "(0x" + Integer.toString(masterLSS, 16).toUpperCase() + ")";
						Log.trace(this, METHOD, "User Defined Master LSS found in properties file: " + masterLSSwithHex);
						Hashtable<String, String> attributes = new Hashtable<String, String>();
						attributes.put("elementID", "%" + getBoxName() + ":LSS:" + Integer.toString(masterLSS, 16).toUpperCase());
						ElementCatalogResult ecr = CSM.getECMgr().getElement(attributes);
						if (ecr.isSuccessful())
						{
							for (Entity entity: ecr.getEntities())
				        	{	
				        		if (entity instanceof Element)
				        		{
				        			Element element = (Element) entity;
				        			Log.trace(this, METHOD, "Setting Master LSS to: " + masterLSSwithHex + " SSID: " + element.getNickname());
									setMasterLSS(masterLSS);
									setMasterSSID(Integer.valueOf(element.getNickname()));
				        			masterLSSfound = true;
				        		}
				        	}
						}
					}
					catch (NumberFormatException e)
					{
					    // A non-hex value, or a non-decimal nickname, ends up here and the default
					    // LSS below is used instead.
					    Log.exception(this, METHOD, e);
					}
				}
								
				if (!masterLSSfound){
						Log.trace(this, METHOD, "No Master LSS defined for session " + sessionName + " or defined value was invalid.  Using default");
						// gmSrcBoxHash must hold the Master box with at least one LSS. The first
						// key in Hashtable order becomes the Master LSS, and its value becomes the
						// SSID.
						Hashtable sourceBoxLssSsidTable = (Hashtable)gmSrcBoxHash.get(getBoxName()); 
						// Get all sourceBoxLssSSID keys 
						Set LSSList = sourceBoxLssSsidTable.keySet();
						String[] LSSarray = (String[])LSSList.toArray(new String[0]);
						setMasterLSS(Integer.parseInt(LSSarray[0]));
						// Get corresponding sourceBoxLssSSID value
						setMasterSSID(Integer.parseInt((String)sourceBoxLssSsidTable.get(LSSarray[0])));
				}
			}
			// The previous Master is saved first, so restoreMasterConfig can undo this choice.
			setMaster(this);  
		}

		@Override
		public String toString()
		{
			StringBuffer strbuf = new StringBuffer();
			// Box, LSS and SSID are read from the enclosing selector's current Master, while the
			// path list comes from this candidate's own chosen paths.
			strbuf.append("Master Box = ").append(getMaster()).append(" Master LSS = ").append(getMasterLSS()).append(" Master SSID = ").append(getMasterSSID());
			Enumeration paths = chosenControlPaths.elements();
			strbuf.append(" ControlPaths = {").append(System.getProperty("line.separator"));
			int i=0;
			while (paths.hasMoreElements())
			{
				ESSPathIdentification path = (ESSPathIdentification)paths.nextElement();
				if (i != 0)
				{
					strbuf.append(", ").append(System.getProperty("line.separator"));
				}
				strbuf.append(path.toHexString());
				i++;
			}
			strbuf.append("}");
			return strbuf.toString();
		}
		/**
		 * @return Returns the controlPaths.
		 */
		public AsyncPPRCControlPaths getControlPaths() {
			return controlPaths;
		}
		/**
		 * @return Returns the masterLSS.
		 */
		public int getMasterLSS() {
			return masterLSS;
		}
		/**
		 * @return Returns the masterSSID.
		 */
		public int getMasterSSID() {
			return masterSSID;
		}
		/**
		 * @param controlPaths The controlPaths to set.
		 */
		private void setControlPaths(AsyncPPRCControlPaths controlPaths) {
			this.controlPaths = controlPaths;
		}
		/**
		 * @param masterLSS The masterLSS to set.
		 */
		private void setMasterLSS(int masterLSS) {
			this.masterLSS = masterLSS;
		}
		/**
		 * @param masterSSID The masterSSID to set.
		 */
		private void setMasterSSID(int masterSSID) {
			this.masterSSID = masterSSID;
		}
		/**
		 * @return the chosenControlPaths
		 */
		public Hashtable getChosenControlPaths() {
			return chosenControlPaths;
		}


	}

	/**
	 * Build the list of source boxes of the drivers that are not subordinates of the Master.
	 * @param drivers The drivers of the session pairs
	 * @param sequenceName 
	 */
	public void setBoxNotSubsList(Collection drivers, String sessionName, String sequenceName) {
		// Replaced on every call, so the result reflects only the drivers passed in.
		expectedBoxesNotSubs = new Hashtable();
		boolean seqDir = true;
		try {
			// If the direction lookup fails, the default true is kept and drivers' source boxes
			// are used.
			seqDir = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
		} catch (Exception e) {
			Log.exception(this, "setBoxNotSubsList", e);
		}
		Iterator drivIt = drivers.iterator();
		while (drivIt.hasNext()){
			DriverLocal dl = (DriverLocal)drivIt.next();
			//
			// 'dl' is the driver for a session pair, and driver type must be from ESS box
			//
			ESSBaseDriver dlbase = (ESSBaseDriver)dl.getCgInfo();

			String srcBox = dlbase.sourceBox;
			// With the sequence reversed, the driver's target box acts as the GM source.
			if (seqDir==false)
				srcBox = dlbase.targetBox;
			
			Log.trace(this, "setBoxNotSubsList", "checking box " + srcBox );	
			// Collects source boxes that are neither subordinates recorded by boxChosen nor the
			// Master. With no Master, every box that is not a subordinate is listed.
			if (boxesAlreadySubs.get(srcBox) == null && (!srcBox.equals(getMaster())))
			{
				Log.trace(this, "setBoxNotSubsList", "box was not a subordinate - add to list" );	
				expectedBoxesNotSubs.put(srcBox, srcBox);
			}
		}
	}
	/**
	 * @return Returns the expectedBoxesNotSubs.
	 */
	public Hashtable getExpectedBoxesNotSubs() {
		return expectedBoxesNotSubs;
	}
	
	public Element getBoxElement(String boxName){
		Hashtable ecTable = new Hashtable();
		ElementCatalogResult dbResult;
		Element boxElement = null;

		// This is a contains-match on the element id, and the first match is used. The result is
		// null if the query fails or nothing matches.
		ecTable.put("elementID", "%" + boxName + "%");
		ecTable.put("parentID", "PARENT");
		dbResult = CSM.getECMgr().getElement(ecTable);
		if (dbResult.getResultType() == CmdResult.INFO)
		{
			if (dbResult.getEntities().length > 0)
				boxElement = (Element) dbResult.getEntities()[0];
			Log.trace(this, "getBoxElement ", " retrieved the box Element");
		} 
		else 
		{
			Log.trace(this, "getBoxElement ", " unable to retrieve box Element for " + boxName);
		}
		return boxElement;
	}

	/**
	 * Comparator to compare paths based on the number of good paths
	 *
	 */
	private class ESSPathIdComparator implements Comparator,Serializable{
		@Override
		public int compare(Object arg0,Object arg1){
			ESSPathIdentification path1 = (ESSPathIdentification)arg0;
			ESSPathIdentification path2 = (ESSPathIdentification)arg1;
			// Descending by good paths. For example, comparing a path with 1 good port to one with
			// 2 gives 1, so the path with 2 sorts first.
			return path2.getNumberOfGoodPaths() - path1.getNumberOfGoodPaths();
		}
	}
	
	/**
	 * Comparator to compare MasterCandidates based on the number of connected boxes.
	 * If the number of connected boxes are the same, prefer boxes that are not 2105
	 *
	 */
	private class MasterCandidateComparator implements Comparator,Serializable{
		@Override
		public int compare(Object arg0,Object arg1){
			MasterCandidate thisCandidate = (MasterCandidate)arg0;
			MasterCandidate thatCandidate = (MasterCandidate)arg1;
			
			// Descending by connected boxes. For example, 3 connected against 2 connected gives
			// -1, so the 3-box candidate comes first.
			int connectedBoxDifference = thatCandidate.getNumberOfConnectedBoxes() - thisCandidate.getNumberOfConnectedBoxes(); 
			
			// When both names start with "2105", or neither does, 0 is returned and
			// Collections.sort keeps their original order.
			if (connectedBoxDifference == 0)
			{
				// If they have the same number of connected boxes, prefer the box that isn't a 2105
				if ((thisCandidate.getBoxName().startsWith("2105")) && !(thatCandidate.getBoxName().startsWith("2105")))
					return 1;
				else if (!(thisCandidate.getBoxName().startsWith("2105")) && thatCandidate.getBoxName().startsWith("2105"))
					return -1;
			}
			
			return connectedBoxDifference;
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer strbuf = new StringBuffer();
		strbuf.append("Current MASTER SELECTION INFO:").append(System.getProperty("line.separator"));
		strbuf.append("Master Box = ").append(getMaster()).append(" Master LSS = ").append(getMasterLSS()).append(" Master SSID = ").append(getMasterSSID());
		// If the paths cannot be built, the error is logged and the text is still closed with "}".
		try{
			ESSPathIdentification[] paths = getControlPaths().getAllControlPathsAsPaths();
			strbuf.append(" ControlPaths = {").append(System.getProperty("line.separator"));
			for (int i = 0; i < paths.length; i++){
				ESSPathIdentification path = paths[i];
				if (i != 0){
					strbuf.append(", ").append(System.getProperty("line.separator"));
				}
				strbuf.append(path.toHexString());
			}
		}
		catch (PathBuildException e)
		{
			Log.exception(this, "exception: unable to print out control path information", e);
		}
		strbuf.append("}");
		return strbuf.toString();

	}
	/**
	 * @return the gmSrcBoxHash
	 */
	public Hashtable<String, Hashtable<String, String>> getGmSrcBoxHash() {
		return gmSrcBoxHash;
	}
	/**
	 * @return the gmDriver
	 */
	public ESSGMDriver getGmDriver() {
		return gmDriver;
	}
	/**
	 * @param gmSrcBoxHash the gmSrcBoxHash to set
	 */
	public void setGmSrcBoxHash(
			Hashtable<String, Hashtable<String, String>> gmSrcBoxHash) {
		this.gmSrcBoxHash = gmSrcBoxHash;
	}
	/**
	 * @param gmDriver the gmDriver to set
	 */
	public void setGmDriver(ESSGMDriver gmDriver) {
		this.gmDriver = gmDriver;
	}


}
