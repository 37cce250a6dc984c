package com.ibm.csm.server.session.driver.gm;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.policy.flags.CmdFlagOption;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.policy.status.GMSharedMasterTempPauseMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverIdentifier;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.driver.ESSGMDriver;
import com.ibm.csm.server.session.driver.ESSGMMasterSelector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Set;

/**
 * Only driverToCheck and sessionID are serialized. The three collections are transient, so after
 * deserialization they are null rather than empty. Field initializers do not run in that case, so
 * call isMasterConfigShared before using the getters or the pause, terminate and restart methods.
 */
public class SharedMasterConfig 
implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private ESSGMDriver driverToCheck;
	private int sessionID;
	
	/**
	 * Filled by isMasterConfigShared. The other sharers' selectors come first, and the checked
	 * driver's own selector is appended last, only when at least one other sharer was found.
	 */
	protected transient Collection<ESSGMMasterSelector> masterConfigSelectorsWithSameSessionID = new ArrayList<ESSGMMasterSelector>();
	//this hashtable is keyed on box name 
	transient Hashtable<String, Hashtable<String, String>> boxesNotInSharedConfig;
	
	/**
	 * Rebuilt only by updateAllSharedDriversList or passed in by the three-argument constructor.
	 * Otherwise it keeps whatever list it last held, which starts out empty.
	 */
	transient ArrayList<ESSGMDriver> allSharedDrivers = new ArrayList<ESSGMDriver>();
	
	
	public SharedMasterConfig(ESSGMDriver driverToCheck, int sessionid) {
		this.driverToCheck = null;
		this.sessionID = -1;
		this.boxesNotInSharedConfig = new Hashtable<String, Hashtable<String, String>>();
		
		this.setDriverToCheck(driverToCheck);
		this.setSessionID(sessionid);
	}
	
	public SharedMasterConfig(ESSGMDriver driverToCheck, int sessionid, ArrayList<ESSGMDriver> allSharedDrivers) {
		this.driverToCheck = null;
		this.sessionID = -1;
		this.boxesNotInSharedConfig = new Hashtable<String, Hashtable<String, String>>();
		
		this.setDriverToCheck(driverToCheck);
		this.setSessionID(sessionid);
		this.setAllSharedDrivers(allSharedDrivers);
	}
	
	public Collection<ESSGMMasterSelector> getMasterConfigSelectorsWithSameSessionID() {
		return masterConfigSelectorsWithSameSessionID;
	}

	public void setMasterConfigSelectorsWithSameSessionID(
			Collection<ESSGMMasterSelector> sharedMasterConfigSelectors) {
		this.masterConfigSelectorsWithSameSessionID = sharedMasterConfigSelectors;
	}
	
	public ESSGMDriver getDriverToCheck() {
		return driverToCheck;
	}

	public void setDriverToCheck(ESSGMDriver driverToCheck) {
		this.driverToCheck = driverToCheck;
	}

	public Hashtable<String, Hashtable<String, String>> getBoxesNotInSharedConfig() {
		return boxesNotInSharedConfig;
	}

	public void setBoxesNotInSharedConfig(
			Hashtable<String, Hashtable<String, String>> boxesNotInSharedConfig) {
		this.boxesNotInSharedConfig = boxesNotInSharedConfig;
	}

	public int getSessionID() {
		return sessionID;
	}

	public void setSessionID(int sessionID) {
		this.sessionID = sessionID;
	}
	
	private void clearLists() {
		this.boxesNotInSharedConfig = new Hashtable<String, Hashtable<String, String>>();
		this.masterConfigSelectorsWithSameSessionID = new ArrayList<ESSGMMasterSelector>();
	}
	
	public boolean isMasterConfigShared() {
		return isMasterConfigShared(true);
	}
	
	public boolean isMasterConfigShared(boolean updateSharedDriverList) {
		final String METHOD = "isMasterConfigShared";
		Log.entry(this, METHOD);
	
		// Fresh objects replace the old ones instead of being cleared. A collection returned
		// earlier by a getter keeps its old contents and is no longer the live one.
		clearLists();
		
		Log.trace(this, METHOD, "Cleared master config selector array...size is: " + getMasterConfigSelectorsWithSameSessionID().size());

		boolean isMasterConfigShared = false;
		String currentSessionName = null;
		String currentRolePairName = null;
		
		ESSGMDriver gmDriverToCheck = getDriverToCheck();

		if (gmDriverToCheck != null) {
			// A driver without a master selector never counts as shared. The lists stay empty and
			// no lookup is done.
			if (gmDriverToCheck.getMasterSelector() == null) {
				Log.exit(this, METHOD, "the driver to check does not have a master selector so it is not shared");
				return false;				
			}
			currentSessionName = gmDriverToCheck.getSessionName();
			currentRolePairName = gmDriverToCheck.getSequenceName();
			// Drivers are looked up by the sessionID in string form, not by this driver's own
			// fields.
			Collection<DriverLocal> driversWithSameCGName = Repository.driver.findDriversByCG(String.valueOf(sessionID));

			//don't need to do anything if there was only one driver returned
			Log.trace(this, METHOD, "Number of drivers found using the " + sessionID + " was " + driversWithSameCGName.size());
			
			// With zero or one result nothing is compared and the answer is false.
			if (driversWithSameCGName.size() > 1) {
				for (DriverLocal driverWithSameCGName : driversWithSameCGName) {
					DriverControl dc = driverWithSameCGName.getCgInfo();
					
					if (dc instanceof ESSGMDriver) {
						ESSGMDriver essgmdriver = (ESSGMDriver) dc;

						Log.trace(this, METHOD, "checking session " + essgmdriver.getSessionName());
						
						//make sure we aren't checking itself!
						if (essgmdriver.getSequenceName().equals(currentRolePairName) && dc.getSessionName().equals(currentSessionName)) {
							continue;				
						}							
						
						ESSGMMasterSelector masterSelector = essgmdriver.getMasterSelector();
						// Inactive drivers, or drivers with no master, are skipped. A driver with
						// a shared master terminate pending still counts when it has a master
						// selector, so sessions being terminated by terminateMasters stay in the sharing set.
						if ((essgmdriver.getState() == ESSGMDriver.STATE_NO_SESSION) || masterSelector == null || masterSelector.getMaster() == null) {
							if (!essgmdriver.isSharedMasterTerminatePending() || masterSelector == null) {  
								Log.trace(this, METHOD, "Driver " + essgmdriver.getDriverName() + " for session " + essgmdriver.getSessionName() + " is using the sessionID but does not look to be active");
								continue;
							}							
						}
						
						Log.trace(this, METHOD, "The Master session "+ sessionID + " is being used by session " + dc.getSessionName());
						
						Hashtable<String, Hashtable<String, String>> currentDriverBoxesNotInSharedConfig = new Hashtable<String, Hashtable<String, String>>();
						
						//now check to see if this driver contains the source boxes for the driver
						//to check. We'll do a labourious check of the boxes and ensure they match 

						//start with the main driver to check
						ArrayList<String> driverToCheckGMSourceBoxes = new ArrayList<String>(this.getDriverToCheck().getMasterSelector().getGmSrcBoxHash().keySet());
						// Counts how many of the checked driver's source boxes this sharer also
						// has. For example, with the checked driver on {A,B,C} and the sharer on
						// {A,B}, numInConfig is 2 and C is recorded as missing.
						int numInConfig = 0;
						for (String gmSrcBox : driverToCheckGMSourceBoxes) {
							if (!masterSelector.getGmSrcBoxHash().containsKey(gmSrcBox)) {
								Log.trace(this, METHOD, "Box " + gmSrcBox + " is not in the shared configuration");
								// The value stored is the checked driver's own entry for the box,
								// not the sharer's.
								currentDriverBoxesNotInSharedConfig.put(gmSrcBox, this.getDriverToCheck().getMasterSelector().getGmSrcBoxHash().get(gmSrcBox));
								//add the info to the master selector so we can use it to update the config with new server
							}
							else {
								//the box is in the shared configuration so simply increase the number of boxes in the config
								numInConfig++;
							}
						}
							
						// A sharer with no overlapping box is ignored entirely, and its missing
						// boxes are not recorded.
						if (numInConfig > 0) {
							//add the selector to the list
							Log.trace(this, METHOD, "Adding masterSelector from session " + essgmdriver.getSessionName() + " to the list of sessions using the same sessionID");
							masterConfigSelectorsWithSameSessionID.add(masterSelector);
							if (!currentDriverBoxesNotInSharedConfig.isEmpty())
								boxesNotInSharedConfig.putAll(currentDriverBoxesNotInSharedConfig);
						}
					}
				}

				if (masterConfigSelectorsWithSameSessionID.size() > 0) {
					Log.trace(this, METHOD, "The Master config is shared with " + masterConfigSelectorsWithSameSessionID.size() + " session(s).  Adding current session " + this.getDriverToCheck().getSessionName() + " to the list of sessions using the same sessionID");
					isMasterConfigShared = true;
					// Appending the own selector last means updateAllSharedDriversList takes the
					// shared configuration from another session whenever one has a driver.
					masterConfigSelectorsWithSameSessionID.add(this.getDriverToCheck().getMasterSelector());
				}
			}
			else {
				Log.trace(this, METHOD, "There were no other drivers that currently have the sessionID " + sessionID + " set");
			}
			// When this is skipped, allSharedDrivers keeps its previous contents even though the
			// selector list was rebuilt.
			if (isMasterConfigShared && updateSharedDriverList)
				updateAllSharedDriversList();
			
			
			Log.exit(this, METHOD, "isMasterConfigShared is set to " + isMasterConfigShared);
			return isMasterConfigShared;
		}
		
		Log.exit(this, METHOD, "the driver to check is not set so it is not shared");
		//just return false if the driver in the fails a null check on any of the data
		return false;
		
	}
	
	/**
	 * The scenario here is very similar to the code above for determining if we're shared
	 * but this approach allows is to get the master info that would be used should another
	 * session become a master.
	 *
	 */
	
	public ESSGMMasterSelector getSharedMasterConfig() {
		String METHOD = "getSharedMasterConfig";
		Log.entry(this, METHOD);

		ESSGMMasterSelector sharedConfig = null;
		
		//first check to see if the master is already shared
		if (isMasterConfigShared()) {
				
			/**
			 * if we are shared, then we now look for any sessions who's master may be in the
			 * suspend state. If they are we'll remove the volumes from the master and then remove the 
			 * info from the driver's master selector. After all the drivers are removed, we then
			 * need to issue a master terminate as all of them were suspended. Otherwise we're ready
			 * to go as one of the other drivers would have terminated the master or one of them is 
			 * still running the master on their box.
			 */
			Collection<ESSGMDriver> suspendedMasters = new ArrayList<ESSGMDriver>();
			// State values above 2 are handled as suspended and 2 as running. Any other state is
			// ignored by both counts.
			int numRunningMasters = 0;
			for (ESSGMMasterSelector ms : getMasterConfigSelectorsWithSameSessionID()) {
				ESSGMDriver gmd = ms.getGmDriver();
				if (gmd != null) {
					if (gmd.getState() > ESSGMDriver.STATE_RUNNING) {
						suspendedMasters.add(gmd);
					} 
					else if (gmd.getState() == ESSGMDriver.STATE_RUNNING) {
						numRunningMasters++;
					}
				}
			}
			
			// Every suspended driver has its volumes removed and its master info cleared before
			// any terminate is attempted.
			if (suspendedMasters.size() > 0) {
				for (ESSGMDriver driver : suspendedMasters) {
					if (driver != null) {
						driver.removeSessionVolumesFromMaster();
						driver.clearMasterInfo();
					}
				}
			}
			
			// A terminate is needed only when nothing is running. The suspended drivers are tried
			// in order until one terminate succeeds. If all of them throw, the loop simply ends.
			if ((numRunningMasters == 0) && (suspendedMasters.size() > 0)) {
				Log.trace(this, METHOD, "we have no currently running masters but some suspended ones so we'll need to terminate the Master on the hw");
				//if all of our masters are suspended we'll need to select one to terminate
				for (ESSGMDriver termDriver : suspendedMasters) {
					Log.trace(this, METHOD, "issue terminateMaster to session " + termDriver.getSessionName());
					try {
						termDriver.terminateMaster(RMUtil.getFormattedDate(new Date()));
					}
					catch (ControlException e) {
						Log.exception(this, METHOD, e);
						continue;
					}
					break;
				}				
				//now see if are still shared after terminating the master
				if (isMasterConfigShared() == false) return null;
			}
			
			/**
			 * I think if we get to this point we can assume that the master configuration 
			 * will be what it was and use it for our new configuration but we need to make 
			 * sure it has the cg and roles already set before we do it
			 */
			sharedConfig = updateAllSharedDriversList();
			
			//now we may have a config that contains boxes that are not in our config
			if (getBoxesNotInSharedConfig().isEmpty()) {
				// No boxes are missing, so the driver to check gets a copy of the first sharer's
				// configuration as is.
				Log.trace(this, METHOD, "All the boxes are in the config so use the existing config from the other sessions");
				//build a new master selector on the current driver using the configuration from the other sessions
				return new ESSGMMasterSelector(this.getDriverToCheck(), sharedConfig);
			}
			else {
				Log.trace(this, METHOD, "Now we have to add the boxes to the shared config");
				// The checked driver's extra boxes are merged in. A key already present is
				// overwritten by the checked driver's entry.
				Hashtable<String, Hashtable<String,String>> newSrcBoxList = sharedConfig.getGmSrcBoxHash();
				newSrcBoxList.putAll(getBoxesNotInSharedConfig());
				Log.trace(this, METHOD, "There are now " + newSrcBoxList.size() + " boxes in the src box list");
				sharedConfig.setGmSrcBoxHash(newSrcBoxList);
				
				Set<String> newGMSrcBoxNames = newSrcBoxList.keySet();
				for (String newBoxName : newGMSrcBoxNames) {
					Log.trace(this, METHOD, "Added box " + newBoxName + " to the sharedConfiguration");
				}

				//at this point we need to terminate the shared master and set the new one up 
				terminateMasters();

				//we use the existing cg and roles for this master configuration
				sharedConfig.clearMasterCandidate();

				// The merged configuration goes back with its master candidate cleared, after the
				// shared masters have been terminated.
				return sharedConfig;
			}																
		}
		
    	// Returns null when the master is not shared.
    	return null;
	}
	
	/**
	 * One of the tasks to run when we begin to issue a command is to update any drivers
	 * other drivers who share the master configuration. We do this in order to inform the
	 * other drivers that we are going to make a change to the configuration so that they can
	 * adjust the driver state to pause accordingly
	 */
	
	private ESSGMMasterSelector updateAllSharedDriversList() {
		String METHOD = "updateAllSharedDriversList";
		Log.entry(this, METHOD);
		
		// The driver to check is always first, so it is the first one tried by
		// restartSharedMaster.
		allSharedDrivers = new ArrayList<ESSGMDriver>();
		ESSGMMasterSelector sharedConfig = null;
		
		allSharedDrivers.add(this.getDriverToCheck());
		Log.trace(this, METHOD, "there are " + getMasterConfigSelectorsWithSameSessionID().size() + " other sessions using the same master sessionid");

		Log.trace(this, METHOD, "first create a list of sessions that are sharing the master");
		for (ESSGMMasterSelector sharedMasterSelector : getMasterConfigSelectorsWithSameSessionID()) {
			ESSGMDriver driver = sharedMasterSelector.getGmDriver(); 
			if (driver != null) {
				// The configuration is copied from the first selector with a non-null driver. It
				// stays null if there is none.
				if (sharedConfig == null) {
					Log.trace(this, METHOD, "grabbing shared configuration from session " + driver.getSessionName());
					sharedConfig = new ESSGMMasterSelector(driver, sharedMasterSelector);
				}
				Log.trace(this, METHOD, "Session " + driver.getSessionName() + " and driver " + driver.getDriverName() + " will be added to the list of sessions sharing the Master Config");
				allSharedDrivers.add(driver);
			}
			else {
				Log.trace(this, METHOD, "driver was null so session will not be added to the list of shared drivers");
			}
		}
		Log.exit(this, METHOD);
		return sharedConfig;
	}
	
	/**
	 * Another possible case here is that all of the Masters are in the suspend state. We're still in a position to 
	 * run the Master but will have to terminate it before we can restart. I think this will have to be a horizontal issue
	 * where the suspend scenario is retried on the other side because that is where we ideally want the Master to run. 
	 * With the exception of situations where we are deleting an older CG and moving the Master to a new one.
	 * In this case we would want to terminate the Master on one of the sessions, remove it from the list and retry the command
	 * like we normally do. At this point the new Master does not yet exist but we now will be in a scenario once again where
	 * we are sharing between two or more CGs. We'll need to obviously do our payload commands but then we can check again to
	 * see if a new Master has been created.
	 */

	public CmdResult[] terminateMasters() {
		String METHOD = "terminateMasters";
		Log.entry(this, METHOD);
		//tell all of the drivers that we're about to terminate the master
		Log.trace(this, METHOD, "tell all drivers that we're about to terminate the Master");
		// All drivers are flagged and saved in a first pass before any terminate is issued. This
		// way every sharer already sees terminate pending while the others are being terminated.
		for (ESSGMDriver driver : allSharedDrivers) {
			driver.setSharedMasterTerminatePending(true);
			//save the driver for later
			SessionMgr.saveDriver(Repository.driver.findDriver(new DriverIdentifier(driver)), driver);
		}
		for (ESSGMDriver driver : allSharedDrivers) {
			String driverSessionName = driver.getSessionName();

			try {
				Log.trace(this, METHOD, "issue TerminateMaster to session " + driverSessionName);

				CSM.getSessionMgr().getSessionStateMgr(driver.getSessionName()).addStatusMessage(new GMSharedMasterTempPauseMessage(driverSessionName, driver.getSequenceName()));
				// Keeps the master selection on the driver through the terminate.
				CmdFlags flags = new CmdFlags(new CmdFlagOption[] {ContinuousCmdOption.KEEP_MASTER_SELECTION});
				driver.terminateMaster(false, flags, RMUtil.getFormattedDate(new Date()));
			}
			catch (ControlException e) {
				// A failed terminate is only logged, and the remaining drivers are still
				// terminated.
				Log.exception(this, METHOD, e);
			}
		}
		// Always returns null.
		return null;
	}
	
	//this method will set the master pause pending flag so that deactivation for a session does not occur until all boxes/sessions are updated
	//we need the driver name in order to build the driver identifier used to find the driver in the db
	public CmdResult[] prepareAllSharedDriversForPause() {
		String METHOD = "prepareAllSharedDriversForPause";
		Log.entry(this, METHOD);
		Log.trace(this, METHOD, "tell " + allSharedDrivers.size() + " shared drivers that we're about to pause the Master");
		// Each driver is flagged and saved before the caller changes the configuration.
		for (ESSGMDriver driver : allSharedDrivers) {
			Log.trace(this, METHOD, "updating session " + driver.getSessionName() + " with shared master pause pending");
			driver.setSharedMasterPausePending(true);
			//save the driver for later
			SessionMgr.saveDriver(Repository.driver.findDriver(new DriverIdentifier(driver)), driver);
		}
		// Always returns null.
		return null;
	}
	
	/**
	 * After we've added a server as a source box for a driver, we'll need to restart the 
	 * Master so that it picks up the pair for the newly added server. After we've done that
	 * we can then terminate the master to complete the pick up of the volumes from the new
	 * server
	 */
	
	public void restartSharedMaster() {
		String METHOD = "restartSharedMaster";
		Log.entry(this, METHOD, "Need to restart the Master for the shared sessions");
		boolean masterRestarted = false;
		// Drivers are tried in list order, and those marked for removal from the master are
		// skipped. Exceptions and non-zero result types move on to the next driver. The first zero
		// result stops the loop.
		for (ESSGMDriver driver : allSharedDrivers) {
			Log.trace(this, METHOD, "Checking session " + driver.getSessionName() + " for restart");
			if (!driver.isSharedMasterRemoveSessionFromMaster()) {
				Log.keyEvent(this, METHOD, driverToCheck.getSessionName() + " will use session " + driver.getSessionName() + " to restart Master", driverToCheck.getSessionName());	
				try {
					CommandResult hwResult = driver.restartMaster();

					Log.trace(this, METHOD, hwResult.toString());

					if (hwResult.getResultType() != CmdResult.INFO) {
						Log.trace(this, METHOD, "session " + driver.getSessionName() + " was unable to restart the Master");
						continue;
					}
					else {
						Log.trace(this, METHOD, "restart was successful no need to continue, let other sessions capture event");
						masterRestarted = true;
						break;
					}
				}
				catch (Exception e) {
					Log.exception(this, METHOD, e);
					continue;
				}
			}
			else {
				Log.trace(this, METHOD, "session " + driver.getSessionName() + " is marked to remove volumes from the Master so will not be used for restart");
				continue;
			}			
		}
		// Pause pending is cleared only after a successful restart. This loop changes the drivers
		// in memory and does not save them.
		if (masterRestarted) {
			//let all of the other drivers know that we're not pausing any more since the 
			//master has been restarted
			for (ESSGMDriver sharedDriver : allSharedDrivers) {
				sharedDriver.setSharedMasterPausePending(false);
			}
		}
	}
	
	/**
	 * After we update the +PPRC (Master) for the drivers that are sharing the master
	 * configuration we then need to update the local configuration for each driver. 
	 * We wait to do this until after we've done the +PPRC because under some circumstances
	 * we may have remove a session from the Master, in which case we want to keep the 
	 * current configuration intact
	 * @param masterSelector
	 */
	
	public void updateMasterSelectorOnSharedDrivers(ESSGMMasterSelector masterSelector) {
		final String METHOD = "updateMasterSelectorOnSharedDrivers";

		for (ESSGMDriver driver : allSharedDrivers) {
			Log.trace(this, METHOD, "updating session " + driver.getSessionName() + " and driver " + driver.getDriverName());
			// Each driver gets its own selector built from the given one.
			driver.setMasterSelection(new ESSGMMasterSelector(driver, masterSelector));
			/**
			 * in order for the other drivers sharing the master to no longer perceive themselves as sharing
 			 * the master config, we simply need to update the shared master config for each of the drivers
			 * once we get the masterSelector for the drivers. That in itself is all the information
			 * needed to generate a new shared master config
			 */
			driver.setSharedMasterConfig(new SharedMasterConfig(driver, sessionID, allSharedDrivers));
			// Every new SharedMasterConfig is given this same allSharedDrivers list object.
			SessionMgr.saveDriver(Repository.driver.findDriver(new DriverIdentifier(driver)), driver);
		}
	}
	
	private void setAllSharedDrivers(ArrayList<ESSGMDriver> allSharedDrivers) {
		this.allSharedDrivers = allSharedDrivers;
	}
	
	public boolean areAllSharedBoxesCapableOfPauseWithConsistency() {
		String METHOD = "areAllSharedBoxesCapableOfPauseWithConsistency";

		for (ESSGMDriver driver : allSharedDrivers) {
			// Drivers are matched by session name. The driver to check is skipped, and an empty
			// list gives true.
			if (!driver.getSessionName().equals(this.getDriverToCheck().getSessionName())) {
				Log.trace(this, METHOD, "session " + driver.getSessionName() + " enableGMPauseWithConsistency is set to " + driver.isEnableGMPauseWithConsistency());				
				if (!driver.canDriverPauseWithConsistency()) return false;
			}
			else {
				Log.trace(this, METHOD, "session " + driver.getSessionName() + " is the current driver and has already been checked");
			}
		}
		return true;
	}
	
	public boolean areAnyOtherDriversPausePending(ESSGMDriver currentDriver) {
		String METHOD = "areAnyOtherDriversPausePending";
		Log.entry(this, METHOD, "checking drivers other than for session " + currentDriver.getSessionName());
		
		for (ESSGMDriver driver : allSharedDrivers) {
			// Drivers are matched by session name, so any driver in the current session is
			// ignored. An empty list gives false.
			if (!driver.getSessionName().equals(currentDriver.getSessionName())) {
				if (driver.isMasterPausePending()) {
					Log.exit(this, METHOD, "driver for session " + driver.getSessionName() + " is pausepending returning: " + true);
					return true;
				}
			}
		}
		Log.exit(this, METHOD, "no drivers are pausing pending returning false");
		return false;
		
	}
	
}
