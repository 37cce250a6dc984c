/*
 * Enables or disables the PST copier through the client's PST copier manager and mirrors a
 * successful change into the hardware manager's state. Enabling records the mode and then queues a
 * hardware discovery task. Disabling sets the PST connection status of every storage system from
 * getAllDS8kStorageSystems to Inactive. The manager's result is added to the command, and a thrown
 * CSMException is recorded instead.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.results.PSTCopierCmdResult;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.system.CSMSystem;

public class SetPSTCopierTask extends Command {
	private boolean setEnabled;	
	private long delayTime;
	/**
	 * Set from getClient() at the start of doWork and read by both helpers, so they only work
	 * after doWork has assigned it.
	 */
	private InternalClient client;
	private String mode;
	
	//Sets PSTCopier to either enabled or disabled
	public SetPSTCopierTask(boolean setEnabled,String pstMode) {
		this.setEnabled = setEnabled;
		this.delayTime = 0;//always set delay time to 0
		if(pstMode == null){//manual is the default mode
			mode = "manual";
		}else{
			mode = pstMode;
		}
	}
	
	public void doWork() {
		final String METHOD = "doWork";
		logger.entry("doWork");
		
		client = getClient();
		// Without a client the command ends with no result and no exception.
		if(client == null) {
			return;
		}
		
		PSTCopierCmdResult cmdResult = null;
		

		if(setEnabled) {
			cmdResult = setPSTCopierEnabled(mode);
		}else {
			cmdResult = setPSTCopierDisabled();
		}

		if(cmdResult == null) {
			return;
		}
		
		addResult(cmdResult);
		
		logger.exit("doWork");
	}
	
	
	private PSTCopierCmdResult setPSTCopierEnabled(String mode) {
		final String METHOD = "setPSTCopierEnabled";
		logger.entry("setPSTCopierEnabled");
		
		PSTCopierCmdResult cmdResult = null;
		
		try {
			cmdResult = client.getPSTCopierMgr().enablePSTCopier(delayTime,mode);
		}catch(CSMException e) {
			logger.error("setPSTCopierEnabled" , "Exception: ", e );
			addException(e);
		}
		
		// A null result, including one left by a caught exception, skips the state updates and the
		// discovery task.
		if(cmdResult == null) {
			return cmdResult;
		}
		
		if(cmdResult.isSuccessful()) {
			CSMSystem.getHWManager().setPSTCopierState(true);
			CSMSystem.getHWManager().setPSTCopierMode(mode);
		}
		
		// Refresh discovery to update the pst status
		CSMSystem.getTaskManager().addTask(new HardwareDiscoveryCommand(1L));
		
		logger.exit("setPSTCopierEnabled");
		
		return cmdResult;
	}

	private PSTCopierCmdResult setPSTCopierDisabled() {
		final String METHOD = "setPSTCopierDisabled";
		logger.entry("setPSTCopierDisabled");
		
		PSTCopierCmdResult cmdResult = null;
				
		try {
			cmdResult = client.getPSTCopierMgr().disablePSTCopier();
		}catch(CSMException e) {
			logger.error("setPSTCopierDisabled", "Exception: ", e);
			addException(e);
		}
		
		if(cmdResult == null) {
			return cmdResult;
		}
		
		if(cmdResult.isSuccessful()) {
			CSMSystem.getHWManager().setPSTCopierState(false);
			changePSTEnabledSystemState("Inactive");
		}
		
		logger.exit("setPSTCopierDisabled");
		
		return cmdResult;
	}
	
	/**
	 * Applies the same status string to each storage system that getAllDS8kStorageSystems returns.
	 */
	private void changePSTEnabledSystemState(String newStatus) {
		StorageSystem[] storageSystems = CSMSystem.getHWManager().getAllDS8kStorageSystems();
		for(StorageSystem system : storageSystems) {
				system.setPstConnectionStatus(newStatus);
		}
	}


}
