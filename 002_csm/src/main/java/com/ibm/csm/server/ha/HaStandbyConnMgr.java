package com.ibm.csm.server.ha;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.iface.XIVMgrInterface;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.connections.Connections;
import com.ibm.csm.server.db.HaDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.exception.DuplicateKeyException;
import com.ibm.csm.server.ha.db.DbSyncMsg;
import com.ibm.csm.server.ha.db.HaDCUpdated;
import com.ibm.csm.server.ha.db.HaDb;
import com.ibm.csm.server.ha.db.SqlStatement;
import com.ibm.csm.server.ha.host.HaHostAddCertificate;
import com.ibm.csm.server.ha.host.HaHostCertificate;
import com.ibm.csm.server.ha.host.HaHostConnection;
import com.ibm.csm.server.ha.host.HaHostSyncAllCertificates;
import com.ibm.csm.server.ha.hw.HaHwAddMapping;
import com.ibm.csm.server.ha.hw.HaHwMapping;
import com.ibm.csm.server.ha.hw.HaHwRemoveMapping;
import com.ibm.csm.server.ha.hw.HaHwUpdateMapping;
import com.ibm.csm.server.ha.hw.xiv.HaHwAddMappingXIV;
import com.ibm.csm.server.ha.hw.xiv.HaHwRemoveMappingXIV;
import com.ibm.csm.server.ha.hw.xiv.HaHwUpdateMappingXIV;
import com.ibm.csm.server.ha.msg.HaMessage;
import com.ibm.csm.server.ha.msg.HaSyncFailureMsg;
import com.ibm.csm.server.hw.IHardwareMapping;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.DualControlManager;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * The HaStandbyConnMgr class manages the HA services for clustering and replication with
 * a partner server in support of the High availability (HA) feature.
 */
final class HaStandbyConnMgr
extends HaConnectionMgr
{
	//
	// Constructor
	//

	/**
	 * Constructs the standby connection manager
	 * including the socket connection, input/output streams and
	 * sync manager
	 * 
	 * @param   haMgr           The HA manager
	 * @param   serverMgr	        The HA server manager
	 * @param   socket          The socket connection
	 * @param   input           The input stream
	 * @param   output          The output stream
	 * @param   remoteServer    The information of the remote partner server
	 * @param   syncMngr        The Sync Manager
	 */
	public HaStandbyConnMgr(HaManager haMgr, 
			                HaServerMgr serverMgr, 
			                Socket socket,
			                ObjectInputStream input, 
			                ObjectOutputStream output, 
			                HAServerInfo remoteServer,
			                HaStandbySyncManager syncMngr)
	{
		super(haMgr, serverMgr, socket, input, output, remoteServer, syncMngr);
	}
	
	
	//
	// Methods to identify the connection
	//
	
	/** 
	 * Returns the startup message for the connection, if any
	 */
	@Override
	protected final HaMessage getStartupMsg()
	{
		// No startup message necessary for this connection
		return null;
	}

	
	//
	// Methods to handle requests to change the current state from the common handler
	//

	/** 
	 * Processes the request to start synchronization within the common handler
	 * 
	 * @return  true if the start was successful or false if the start was invalid
	 */
	@Override
	public boolean goSyncPending()
	{
		if (super.goSyncPending()) {
			// Notify the partner server
			sendMessage(new HaMessage(HaMessage.MESSAGE_STANDBY_SYNC_PENDING));
			
			// Return the status of the sync state change
			return true;
		}
		
		// Sync state change wasn't successfully made
		return false;
	}
	
	
	/**
	 * Returns the synchronization ready (wait) message for the connection, if any
	 */
	@Override
	protected final HaMessage getSyncReadyMsg()
	{
		return new HaMessage(HaMessage.MESSAGE_STANDBY_READY_FOR_SYNC);
	}

	
	/**
	 * Returns the synchronization complete message for the connection, if any
	 */
	@Override
	protected final HaMessage getSyncCompleteMsg()
	{
		return new HaMessage(HaMessage.MESSAGE_STANDBY_SYNC_COMPLETE);
	}

	
	/**
	 * Returns the synchronization failure message for the connection, if any
	 */
	@Override
	protected final HaMessage getSyncFailureMsg()
	{
		return new HaMessage(HaMessage.MESSAGE_STANDBY_SYNC_FAILURE);
	}




	//
	// Methods to process messages common to the connection
	//

	/**
	 * Processes a HA hardware command
	 * 
	 * @param   hwMappingCmd  The HA update command
	 * 
	 * @return  true if the message was valid, or false if an error occurred
	 */
		@Override
		protected final boolean processHaHwCmd(HaHwMapping hwMappingCmd)
		{
			final String METHOD_NAME = "processHaHwCmd(HaHwMapping)";

			// Determine which hardware mapping interface should process the request
			IHardwareMapping hwMapping;
			if (hwMappingCmd.getDeviceType().equals(ESSECConstants.deviceTypeConstant()))
			{
				// Process the ESS hardware mapping
				hwMapping = CSM.getEssHwMgr().getHwMappingInterface();
			}
			else if (SVCUtils.isSVCDeviceType(hwMappingCmd.getDeviceType()))
			{
				// Process the SVC hardware mapping
				hwMapping = CSM.getSvcHwMgr().getHwMappingInterface();
			}
			else if (XIVUtils.isXIVEntity(hwMappingCmd.getDeviceType()))
			{
				ServerMappingResult mappingResult=handleXIVMapping(hwMappingCmd);  
				RMLog.log.trace(this, METHOD_NAME, mappingResult.toString());
				return mappingResult.getResultType() == CmdResult.INFO;
			}
			else
			{
				// Unrecognized device type
				RMLog.log.error(this, METHOD_NAME, new StringBuffer("Unsupported device type of ").append(hwMappingCmd.getDeviceType()).append(": ").append(hwMappingCmd.toString()).toString());
				return false;
			}
			
			// Determine the hardware update mapping action
			ServerMappingResult mappingResult;
			if (hwMappingCmd instanceof HaHwAddMapping)
			{
				// Process the add hardware mapping request
				HaHwAddMapping addMapping = (HaHwAddMapping)hwMappingCmd; 
				mappingResult = hwMapping.addHardwareMapping(addMapping.getDeviceParameters());
			}
			else if (hwMappingCmd instanceof HaHwUpdateMapping)
			{
				// Process the update hardware mapping request
				mappingResult = hwMapping.updateHardwareMapping(((HaHwUpdateMapping)hwMappingCmd).getDeviceParameters());
			}
			else if (hwMappingCmd instanceof HaHwRemoveMapping)
			{
				// Process the remove hardware mapping request
				mappingResult = hwMapping.removeHardwareMapping(((HaHwRemoveMapping)hwMappingCmd).getHarwareLocation());
			}
			else
			{
				// Unrecognized mapping command type
				RMLog.log.error(this, METHOD_NAME, new StringBuffer("Unsupported mapping command type ").append(hwMappingCmd.toString()).toString());
				return false;
			}
			
			// Check the result of the hardware update
			if (mappingResult.getResultType() != CmdResult.INFO)
			{
				RMLog.log.error(this, METHOD_NAME, new StringBuffer("Failed to run the mapping command for ").append(hwMappingCmd.toString()).append(": ").append(mappingResult.toString()).toString());
				return false;
			}
			RMLog.log.trace(this, METHOD_NAME, new StringBuffer("Mapping command was successful for ").append(hwMappingCmd.toString()).append(": ").append(mappingResult.toString()).toString());
			return true;
		}
		
		private ServerMappingResult handleXIVMapping(HaHwMapping hwMappingCmd){
			final String METHOD = "handleXIVMapping";
			XIVMgrInterface xivMgr = CSM.getXivHwMgr();
			try{
				if (hwMappingCmd instanceof HaHwAddMappingXIV){
					HaHwAddMappingXIV addMapping = (HaHwAddMappingXIV)hwMappingCmd;
					return xivMgr.addHardwareMapping(addMapping.getConnection());
				}else if (hwMappingCmd instanceof HaHwUpdateMappingXIV){
					HaHwUpdateMappingXIV updateMapping = (HaHwUpdateMappingXIV)hwMappingCmd;
					return xivMgr.updateHardwareMapping(updateMapping.getConnection());

				}else if (hwMappingCmd instanceof HaHwRemoveMappingXIV){
					HaHwRemoveMappingXIV removeMapping = (HaHwRemoveMappingXIV)hwMappingCmd;
					return xivMgr.removeStorageSystem(removeMapping.getElementBoxId()); 
				} else{
					RMLog.log.error(this, METHOD, new StringBuffer("Unsupported mapping command type ").append(hwMappingCmd.toString()).toString());
					return new ServerMappingResult("IWNH9998E", new String[0]);
				}
			}catch (CSMException csme){
				RMLog.log.exception(this, METHOD, csme);
				return new ServerMappingResult("IWNH1002E", 
						new String[] {csme.getMessage(), hwMappingCmd.getClass().getName()});
			}
		}
	
	/**
	 * Processes a HA host (locally managed) connection command
	 * 
	 * @param   hostConnectionCmd  The HA host command
	 * 
	 * @return  true if the message was valid, or false if an error occurred
	 */
	@Override
	protected final boolean processHaHostCmd(HaHostConnection hostConnectionCmd)
	{
		// Process the locally managed hosts connections refresh action
		final String METHOD_NAME = "processHaHostCmd(hostConnectionCmd)";
		RMLog.log.entry(this, METHOD_NAME, hostConnectionCmd.toString());		
		Connections connService = CSM.getConnectionService();
		connService.refresh();
		return true;
	}
	
	@Override
	protected final boolean processHaDCSettingCmd(HaDCUpdated haDCSetting) {
		String METHOD = "processHADCSettingCmd(haDCSetting)";
		RMLog.log.entry(this, METHOD);
		DualControlManager.getDualControlManager().updateDualControlFromDB();
		RMLog.log.exit(this, METHOD);
		return true;
	}
	@Override
	protected final boolean processHaHostCertCmd(HaHostCertificate hostCertificateCmd){
		String METHOD = "processHaHostCertCmd(hostCertificateCmd)";
		RMLog.log.entry(this, METHOD);
		try {
			CmdResult result = null;
			if (hostCertificateCmd instanceof HaHostAddCertificate){
				
				result = CSM.getSystemManager().addZOSCertificate(
							hostCertificateCmd.getCertificateData());
			}
			if (hostCertificateCmd instanceof HaHostSyncAllCertificates){
				
				HaHostSyncAllCertificates syncAllCertsCmd = (HaHostSyncAllCertificates)hostCertificateCmd;
				result = CSM.getSystemManager().syncZOSKeyStore(syncAllCertsCmd.getCertificateData(), syncAllCertsCmd.getKeyStoreProperties());
			}
			if (result.isError()){
				RMLog.log.error(this, METHOD, "Failed to run the update to the host certificates:" + result.toString());
				return false;
			}
		} catch (CSMException e) {
			RMLog.log.exception(this, METHOD, e);
			RMLog.log.exit(this, METHOD, "Exception received when running host certificate command");
			return false;
		}
		RMLog.log.exit(this, METHOD, "Host Certificate command was successful");
		return true;
	}
	private boolean isZOSSpecificErrorCode(String msgKey){
		if (msgKey.equals("IWNH1702E")){
			return true;
		}else if (msgKey.equals("IWNH1701E")){
			return true;
		}else if (msgKey.equals("IWNH1703E")){
			return true;
		}else if (msgKey.equals("IWNH1704E")){
			return true;
		}else if (msgKey.equals("IWNH1705E")){
			return true;
		}else if (msgKey.equals("IWNH1707E")){
			return true;
		}else if (msgKey.equals("IWNH1708E")){
			return true;
		}else if (msgKey.equals("IWNH1625E")){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Processes an HA database update
	 * 
	 * @param   dbCmd           The database command
	 * 
	 * @return  true if the message was valid, or false if an error occurred
	 */
	@Override
	protected final boolean processDbCmd(HaDb dbCmd)
	{
		// Update the database with the data from the active server
		
		// Open the database
		HaDBCmdHandler db;
		try {
			db = new HaDBCmdHandler();
		}
		catch (Throwable ex) {
			
			// Log an error opening the database
			RMLog.log.fatal(this, "processDbCmd(HaDb)", new StringBuffer("Failure in database ") 
                       .append("setup: active=").append(altServerInfo)
                       .append(", isTransaction=").append(dbCmd.isTransaction())
                       .append(", dbCmd=").append(dbCmd.toString(true)).toString());
			RMLog.log.exception(this, "processDbCmd(HaDb)", ex);
			
			closeConnection(new HaMessage(HaMessage.MESSAGE_DB_SETUP_FAILURE));
			return false;	
		}
		
		// Set the transaction isolation level
		try {
			db.setTransactionIsolation(1);
		} catch (CSMDBException ex) {
			RMLog.log.exception(this, "processDbCmd(HaDb):setTransactionIsolation", ex);
		}
		boolean isTransaction=false;
		try {
			
			if (dbCmd.isTransaction() && isSynced()) {
				
				// Start a database transaction during sync state
				db.setAutoCommit(false);
				isTransaction = true;
			}
			else {
				
				// Don't use transactions prior to the sync state completed
				db.setAutoCommit(true);
			}
		}
		catch (CSMDBException ex) {
			
			// Log an error setting auto commit for processing the database update
			RMLog.log.error(this, "processDbCmd(HaDb)", new StringBuffer("Error setting auto commit")
                       .append(" for transaction with ").append(altServerInfo)
                       .append(": isTransaction=").append(dbCmd.isTransaction())
                       .append(", dbCmd=").append(dbCmd.toString(true)).toString());
			RMLog.log.exception(this, "processDbCmd(HaDb)", ex);
			try {
				db.close();
			}
			catch (CSMDBException e) {
				HWLog.log.exception(this, "processDbCmd(HaDb):close", e);
			}
			
			closeConnection(new HaMessage(HaMessage.MESSAGE_DB_FAILURE_SET_TRAN_LEVEL));
			return false;
		}
		
		int i = 0; // loop index
		try {
			
			// Process each command in the database message
			SqlStatement sql[] = dbCmd.getSqlMsg();
			if (sql == null) {
				
				// Nothing to do with the SQL command
				RMLog.log.error(this, "processDbCmd(HaDb)", new StringBuffer("The SQL statement array")
	                .append(" from ").append(altServerInfo).append(" is NULL")
	                .append(": isTransaction=").append(dbCmd.isTransaction())
	                .append(", dbCmd=").append(dbCmd.toString()).toString());
				
				return true;
			}
			
			// Process each data object in the SQL statement command
			int arrLen = sql.length;
			for (i = 0; i < arrLen; i++) {
				
				if (sql[i] != null) {
					
					if (sql[i].getSqlString() == null) {
						
						// Log an error because the SQL statement is missing
						RMLog.log.error(this, "processDbCmd(HaDb)", new StringBuffer("The SQL statement string")
                           .append(" is null at index ").append(i)
                           .append(": isTransaction=").append(dbCmd.isTransaction())
                           .append(", dbCmd=").append(dbCmd.toString()).toString());
					}
					else {
						
						// Run the database command
						try {
							int numUpdated = db.haUpdate(sql[i].getSqlString(), sql[i].getObjArr());
							RMLog.log.debug(this, "processDbCmd(HaDb)", "numUpdated: " + numUpdated);
						}
						catch (DuplicateKeyException dupKeyEx) {
							
							if (isSynced()) {
								
								// Re-throw the exception logged and handled later
								RMLog.log.error(this, "processDbCmd(HaDb)", new StringBuffer("DuplicateKeyException") 
	                               .append(" at index ").append(i).append("; fail sql update")
                                   .append(": isTransaction=").append(isTransaction)
                                   .append(", isSynced=").append(isSynced())
                                   .append(", sql=").append(sql[i].toString()).toString());
								throw (DuplicateKeyException) dupKeyEx.fillInStackTrace();
							}
							
							// Log a warning because the db command failed and continue processing the HA db command
							RMLog.log.warning(this, "processDbCmd(HaDb)", new StringBuffer("DuplicateKeyException")
                                   .append(" at index ").append(i)
                                   .append("; will drop the statement as it already exists in the table")                            
                                   .append(": sql=").append(sql[i].toString()).toString());
						}
					}
				}
				else {
					// Log a warning for the missing SQL statement in the database command
					RMLog.log.warning(this, "processDbCmd(HaDb)", new StringBuffer("The SQL statement") 
	                           .append(" from ").append(altServerInfo).append(" at index ").append(i).append(" is NULL")
	                           .append(": isTransaction=").append(dbCmd.isTransaction())
	                           .append(", dbCmd=").append(dbCmd.toString(true)).toString());
				}
			}
		}
		catch (CSMDBException ex) {
			
			// Log the database error
			RMLog.log.error(this, "processDbCmd(HaDb)", new StringBuffer("Error running SQL statement")
                       .append(" from ").append(altServerInfo)
                       .append(": isTransaction=").append(dbCmd.isTransaction())
                       .append(", index=").append(i)
                       .append(", dbCmd=").append(dbCmd.toString(true)).toString());
			RMLog.log.exception(this, "processDbCmd(HaDb)", ex);
			
			// Roll back any transaction, close the connection and return false
			if(isTransaction){

				try {
					db.rollback();
				} catch (CSMDBException e) {
					RMLog.log.exception(this, "processDbCmd(HaDb):rollback", e);
				}
				isTransaction=false;

			}
			closeConnection(new HaMessage(HaMessage.MESSAGE_DB_FAILURE_UPDATE_FAILED));
			return false;
		}
		finally {
			
			if (isTransaction){
				
				try {
					db.commit();
				}
				catch (CSMDBException ex) {
					
					// Log the database error
					RMLog.log.error(this, "processDbCmd(HaDb)", new StringBuffer("Error committing SQL transaction")
                               .append(" from ").append(altServerInfo)
                               .append(": isTransaction=").append(dbCmd.isTransaction())
                               .append(", dbCmd=").append(dbCmd.toString(true)).toString());
					RMLog.log.exception(this, "processDbCmd(HaDb):commit", ex);
					try {
						db.rollback();
					} catch (CSMDBException e1) {

						RMLog.log.exception(this, "processDbCmd(HaDb):rollback", e1);
					}
					
					// Close the connection and return false
					try {
						db.close();
					}
					catch (CSMDBException e2) {
						HWLog.log.exception(this, "processDbCmd(HaDb):close", e2);
					}
					closeConnection(new HaMessage(HaMessage.MESSAGE_DB_FAILURE_COMMIT_TRANS_FAILED));
					return false;
				}
			}
			
			try {
				// Close the database
				db.close();
			}
			catch (CSMDBException ex) {
				HWLog.log.exception(this, "processDbCmd(HaDb):close", ex);
			}
		}
		
		// Successfully processed the SQL statement command from the database message
		return true;
	}
	

	//
	// Methods to process messages specific to the connection
	//

	/** 
	 * Processes a message which is specific to the connection
	 * 
	 * @param   msg             The message object which has the message type and current HA state
	 * 
	 * @return  true if the message was valid, or false if an error occurred
	 */
	@Override
	protected final boolean processSpecificHaMsg(HaMessage msg)
	{
		switch (msg.getMessage()) {
		
			//
			// Synchronization start
			//
			case HaMessage.MESSAGE_ACTIVE_READY_FOR_SYNC: {
				
				// Check the current synchronization state
				boolean performSync = false;
				if (syncState.isNotSyncedOrComplete()) {
					
					// Synchronize
					performSync = true;
				}
				
				// Check if synchronization should be performed
				if (performSync) {
					
					// Start synchronization
					getSyncMgr().startSynchronization();
				}
				return true;
			}

			
			//
			// Synchronization complete
			//
			case HaMessage.MESSAGE_ACTIVE_SYNC_COMPLETE: {
				
				// Check the current synchronization state
				boolean performComplete = false;
				if (syncState.isNotSyncedOrComplete()) {
					
					// Complete synchronization
					performComplete = true;
				}
				
				// Check if synchronization should be complete
				if (performComplete) {
					
					// Complete synchronization
					getSyncMgr().synchronizationCompleted();
				}
				break;
			}
			
			// Synchronization failure
			case HaMessage.MESSAGE_ACTIVE_SYNC_FAILURE:
			case HaMessage.MESSAGE_SYNC_FAILURE: {
						
				// Fail synchronization
				goSyncFailure(new HaSyncFailureMsg(true, msg.getReasonCode()));
				return true;
			}
			
			// Only marks the connection as synchronized
			case HaMessage.MESSAGE_ACTIVE_SYNCHRONIZED:
				break;
			
			
			//
			// Active server database update failures
			//
			
			case HaMessage.MESSAGE_DB_FAILURE_SET_TRAN_LEVEL: 
			case HaMessage.MESSAGE_DB_FAILURE_UPDATE_FAILED: 
			case HaMessage.MESSAGE_DB_FAILURE_COMMIT_TRANS_FAILED: {
				
				// Log an error for an active server database update failure
				RMLog.log.error(this, "processSpecificHaMsg(HaMessage)", new StringBuffer() 
                   .append("HA active had a database update failure")
                   .append(" (").append(altServerInfo).append(")")
                   .append(": ").append(msg.toString()).toString());
				
				// Close the connection without sending a message to the active server (since it just did that)
				closeConnection(msg);
				return false;
			}
			
			default: {
				
				// Message not processed
				return false;
			}
		}
		goSynchronized();
		return true;
	}


	
	
	//
	// Interface methods to update the remote partner server of changes in state
	//

	/**
	 * Requests the processing of a HA update action
	 * 
	 * @param   updateCmd  The HA update command
	 * 
	 * @return  true if the message was valid, or false if an error occurred
	 */
	@Override
	public boolean sendUpdateCmd(HaObject updateCmd)
	{
		// Updates don't get sent to the remote (active) server from this thread
		return false;
	}


	
	/**
	 * Requests sending of an HA synchronization notification for the start of a synchronization table
	 * 
	 * @param   tableName      The name of the table being synchronized
	 * 
	 * @return  true if the message was queued, or false if an error occurred
	 */
	@Override
	public boolean haSyncTableStart(String tableName)
	{
		// Synchronization messages don't get sent to the remote (active) server from this thread
		return false;
	}
	
	
	/**
	 * Requests sending of an HA synchronization notification for the completion of a synchronization table
	 * 
	 * @param   tableName      The name of the table being synchronized
	 * 
	 * @return  true if the message was queued, or false if an error occurred
	 */
	@Override
	public boolean haSyncTableComplete(String tableName)
	{
		// Synchronization messages don't get sent to the remote (active) server from this thread
		return false;
	}


	/**
	 * Sends a database sync message to send from active to standby in case there is no pending update
	 * 
	 * @param   syncDbCmd       The database command message with no SQL data
	 * 
	 * @return  true if the message was queued, or false if an error occurred
	 */
	@Override
	protected boolean sendSyncDbCmd(DbSyncMsg syncDbCmd)
	{
		// Synchronization messages don't get sent to the remote (active) server from this thread
		return false;
	}


} // end HaStandbyConnMgr class
