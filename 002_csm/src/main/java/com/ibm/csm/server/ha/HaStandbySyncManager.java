package com.ibm.csm.server.ha;

import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.BackupManager;
import com.ibm.csm.server.db.DBCmdFileParser;
import com.ibm.csm.server.db.HaDBCmdHandler;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.exception.DuplicateObjectException;
import com.ibm.csm.server.db.exception.UndefinedObjectException;
import com.ibm.csm.server.ha.db.SqlStatement;
import com.ibm.csm.server.ha.msg.HaSyncFailureMsg;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.log.db.DB;
import com.ibm.csm.server.log.db.ReportingDB;
import com.ibm.csm.server.session.polling.AutoBackupMonitor;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

final class HaStandbySyncManager extends HaSyncManager
{

	//serializes the standby sync steps
	private final Object standbySyncLock = new Object();

	//DDL command files to process
	public final String[]DBCmdFiles=
	{
		"database/ECTables.ddl",
		"database/RMTables.ddl",
		"database/HWTables.ddl",
		"database/SVCHWTables.ddl"
	};

	//sql statements used on the tables
	private static final String RENAME_STATEMENT = "RENAME TABLE ? TO ?";
	private static final String DROP_STATEMENT = "DROP TABLE ?";
	private static final String TABLE_BACKUP_SUFFIX = "_bak";
	private static final String TABLE_ERROR_SUFFIX = "_err";

	private static final String MOVE_DELETE_STATEMENT = "DELETE FROM ?";
	private static final String MOVE_INSERT_STATEMENT = "INSERT INTO ? SELECT * FROM ?";

	//property name used to keep track of sync progress
	private static final String CSM_PROPERTY_STANDBY_SYNC_STATUS = "HaStandbySyncStatus";

	//sync status values stored in the database property
	private static final int SYNC_NOTSTARTED = 0;
	private static final int SYNC_STARTING = 1;
	private static final int SYNC_RENAME_DONE = 2;
	private static final int SYNC_CMDFILES_DONE = 3;
	private static final int SYNC_RECEIVING_UPDATES = 4;
	private static final int SYNC_UPDATES_DONE = 5;

	//true if will use insert..delete for processing data, false if will use rename table method
	private final boolean performMoveData;

	/**
	 * Full table names whose data was moved into their _bak table during this manager's life.
	 */
	private final List movedDataTableList;

	//prevent instantiation except from within package
	HaStandbySyncManager(HaManager haManager)
	{
		super(haManager);
		movedDataTableList = new ArrayList(16);
		performMoveData = checkPerformDataMoveType();

		//if the value of the property is null, no db tables need to restored from backup;
		//this initiates the sync status configuration setting in the db
		String syncStatusValue = SessionDBCmdHandler.findPropertySetting(CSM_PROPERTY_STANDBY_SYNC_STATUS);
		// Only a missing property is created. An existing value is kept so failSynchronization can
		// read progress saved before a restart. An insert failure is only logged.
		if(syncStatusValue==null)
		{
			SessionDBCmdHandler db = null;
			try{db = new SessionDBCmdHandler();
				db.insertPropertySetting(CSM_PROPERTY_STANDBY_SYNC_STATUS, Integer.toString(SYNC_NOTSTARTED));
			}
			catch(Exception x)
			{
				RMLog.log.exception(this,"<init>:db error", x);
			}

			finally
			{
				try{if(db!=null) db.close();}
				catch(Exception e)
				{
					RMLog.log.exception(this,"error closing db connection", e);
				}
			}
		}

	}

	/**
	 * Probes for the backup copy of one table. If the query runs, the _bak tables already exist
	 * and data is moved between tables. UndefinedObjectException selects the rename method. Any
	 * other error also selects the move method.
	 */
	private static final boolean checkPerformDataMoveType()
	{
		HaDBCmdHandler haDB = new HaDBCmdHandler();
		try
		{
			haDB.query(new StringBuffer("select * from ").append("ESSHWL").append(".")
				.append("SERVERLOCATIONMAPPING").append(TABLE_BACKUP_SUFFIX).toString());
			return true;
		}catch(UndefinedObjectException ex)
		{
			RMLog.log.warning("HaStandbySyncManager", "checkPerformDataMoveType", 
				new StringBuffer("HA backup tables are undefined; will perform table rename method").toString());
		}catch(Throwable ex)
		{
			RMLog.log.exception("HaStandbySyncManager", "checkPerformDataMoveType:check_query", ex);
			return true;
		}
		finally
		{
			try{haDB.close();}catch(Exception ex)
			{
				RMLog.log.exception("HaStandbySyncManager", "checkPerformDataMoveType:haDB.close()", ex);
			}
		}

		return false;
	}

	/**
	 * Order matters: clearing the target first keeps the insert from doubling rows, and the source
	 * is emptied only after the copy succeeded. On any failure the exception propagates and the
	 * source still holds its rows.
	 */
	private final void moveDataBetweenTables(HaDBCmdHandler haDB, String sourceTableName, String targetTableName) throws CSMDBException
	{
		haDB.runSqlUpdate(MOVE_DELETE_STATEMENT, new Object[]{targetTableName});
		haDB.runSqlUpdate(MOVE_INSERT_STATEMENT, new Object[]{targetTableName, sourceTableName});
		haDB.runSqlUpdate(MOVE_DELETE_STATEMENT, new Object[]{sourceTableName});
	}

	/**
	 * Performs the following tables on the database: 
	 * 1) backup all existing tables by adding suffix
	 * 2) creates new table from DDL files for the entire set of tables
	 */
	@Override
	public final void startSynchronization()
	{
		RMLog.log.entry(this,"startSynchronization");

		// Re-arms failSynchronization for this attempt.
		failSyncCalledAlready.set(false);

		synchronized(standbySyncLock)
		{
			movedDataTableList.clear();

			//record for persistence
			if(!updateSyncStatus(SYNC_STARTING))
			{
				RMLog.log.warning(this,"startSynchronization",
					new StringBuffer("Could not update property: ").append(CSM_PROPERTY_STANDBY_SYNC_STATUS)
					.append(" in database").toString());
				// Reason 21 is used for every failed status write in this class.
				haManager.haSyncFailed(new HaSyncFailureMsg(false, 21));
				return;
			}
	
			// Reached only once SYNC_STARTING is saved.
			CSM.getCSM().haStartStandbySync(); //says standby server is sync'ing

			/* notify active that standby is starting sync */
			haManager.haSyncPending();

			try
			{
				//grab a database connection and backup the tables
				for(int i=0; i<dbTables.length; i++)
				{
					// Checked between tables. Tables already moved stay listed so a failure can
					// move them back.
					if(stopSync.get())
					{
						RMLog.log.debug(this,"startSynchronization", "Told to stop sync, returning; (1) at index "+i);
						return;
					}

					HaDBCmdHandler haDB = null;
					try
					{
						haDB = new HaDBCmdHandler();
						if(performMoveData)
						{
							moveDataBetweenTables(haDB, dbTables[i].fullTableName, 
								new StringBuffer(dbTables[i].fullTableName).append(TABLE_BACKUP_SUFFIX).toString());
							// A table is listed only after all three move statements succeeded.
							// failSynchronization moves data back only for listed tables.
							movedDataTableList.add(dbTables[i].fullTableName);
						}else
						{
							// The new name is given without schema, so the renamed table stays in
							// its original schema.
							haDB.runSqlUpdate(RENAME_STATEMENT, 
								new Object[]{dbTables[i].fullTableName, dbTables[i].tableNameNoSchema+TABLE_BACKUP_SUFFIX});
						}
					}catch(CSMDBException e)
					{
						RMLog.log.exception(this,"startSynchronization", e);
						haManager.haSyncFailed(new HaSyncFailureMsg(false, 20));
						return;
					}finally
					{
						try{if(haDB!=null) haDB.close();}catch(Exception e)
						{
							RMLog.log.exception(this,"startSynchronization", e);
						}
					}
				}

				// In move mode the original tables are never renamed away, so no DDL is run. The
				// status goes from STARTING straight to CMDFILES_DONE.
				if(!performMoveData)
				{
					//record for persistence
					if(!updateSyncStatus(SYNC_RENAME_DONE))
					{
						RMLog.log.warning(this,"startSynchronization",
							new StringBuffer("Could not update property: ").append(CSM_PROPERTY_STANDBY_SYNC_STATUS)
							.append(" in database").toString());
						haManager.haSyncFailed(new HaSyncFailureMsg(false, 21));
						return;
					}
		
					//next, execute the DDL statements from the command files to create the database tables
					SqlStatement[] sql = null;
					for(int cmdIndex=0; cmdIndex<DBCmdFiles.length; cmdIndex++)
					{
						if(stopSync.get())
						{
							RMLog.log.debug(this,"startSynchronization", "Told to stop sync, returning; (2) at index "+cmdIndex);
							return;
						}

						// Paths are relative, so they resolve against the working directory. A
						// missing file ends the sync with reason 19.
						sql = DBCmdFileParser.parseCmdFile(new FileReader(DBCmdFiles[cmdIndex]));
						if(sql != null)
						{
							for(int j=0; j<sql.length; j++)
							{
								String sqlStr = sql[j].getSqlString();
								// Only DDL that HA supports is run. Other statements are logged
								// and skipped without failing the sync.
								if( HaSyncManager.isDDLSQLSupported(sqlStr) )
								{
									HaDBCmdHandler haDB = null;
									try
									{
										haDB = new HaDBCmdHandler();
										try{
											// Duplicate objects are tolerated so a rerun after a
											// partly created schema can continue.
											haDB.runSqlUpdate(sqlStr);
										}catch(DuplicateObjectException ex)
										{
											//object already existed; not a problem (from previous attempt)
											RMLog.log.warning(this,"startSynchronization", new StringBuffer("Object already existed for: ").append(sqlStr).toString());
										}catch(UndefinedObjectException ex)
										{
											//undefined object not expected but not a problem
											RMLog.log.warning(this,"startSynchronization", new StringBuffer("Object already completed for: ").append(sqlStr).toString());
										}
									}catch(CSMDBException e)
									{
										RMLog.log.exception(this,"startSynchronization", e);
										haManager.haSyncFailed(new HaSyncFailureMsg(false, 20));
										return;
									}finally
									{
										try{if(haDB!=null) haDB.close();}catch(Exception e)
										{
											RMLog.log.exception(this,"startSynchronization", e);
										}
									}
								}else
								{
									RMLog.log.info(this,"startSynchronization", 
										new StringBuffer("SQL statement is not supported in HA from the DDL file: ")
										.append(sqlStr).toString());
								}
							}
						} else 
						{
							RMLog.log.error(this,"startSynchronization", "Parsing DB command files returned null");
							haManager.haSyncFailed(new HaSyncFailureMsg(false, 18));
							return;
						}
					}
				}

				//record for persistence
				if(!updateSyncStatus(SYNC_CMDFILES_DONE))
				{
					RMLog.log.warning(this,"startSynchronization",
						new StringBuffer("Could not update property: ").append(CSM_PROPERTY_STANDBY_SYNC_STATUS)
						.append(" in database").toString());
					haManager.haSyncFailed(new HaSyncFailureMsg(false, 21));
					return;
				}
		
				//notify active that standby will start receiving sync updates
				haManager.haSyncStart();

				//update status in db
				if(!updateSyncStatus(SYNC_RECEIVING_UPDATES))
				{
					RMLog.log.warning(this,"startSynchronization",
						new StringBuffer("Could not update property: ").append(CSM_PROPERTY_STANDBY_SYNC_STATUS)
						.append(" in database").toString());
					haManager.haSyncFailed(new HaSyncFailureMsg(false, 21));
					return;
				}
			}catch(FileNotFoundException fnfe)
			{
				RMLog.log.exception(this,"startSynchronization", fnfe);
				haManager.haSyncFailed(new HaSyncFailureMsg(false, 19));
			}catch(Throwable ex)
			{
				RMLog.log.exception(this,"startSynchronization", ex);
				haManager.haSyncFailed(new HaSyncFailureMsg(false, 23));
			}

			RMLog.log.exit(this,"startSynchronization");
		}
	}

	/**
	 * Notifies active server that sync request has failed.
	 */
	@Override
	public final void failSynchronization(HaSyncFailureMsg msg)
	{
		RMLog.log.entry(this,"failSynchronization", msg.toString());

		HaDBCmdHandler haDB = null;

		//only call this routine once per sync attempt so that the same state is not processed multiple times
		if(!failSyncCalledAlready.compareAndSet(false, true))
			return;

		//set outside the lock so that a running sync can see it
		stopSync.set(true);

		try
		{
			synchronized(standbySyncLock)
			{
				//the active is not notified again when told to stop sync
				if(msg.getReasonCode() != 22) 
					haManager.haSyncFailed(msg);

				String syncStatusValue;
				//if the value of the property is null, there are no db tables to restore from backup
				//and so this method returns
				syncStatusValue = SessionDBCmdHandler.findPropertySetting(CSM_PROPERTY_STANDBY_SYNC_STATUS);
				if(syncStatusValue==null)
				{
					RMLog.log.warning(this,"failSynchronization",
						new StringBuffer("Could not find property: ").append(CSM_PROPERTY_STANDBY_SYNC_STATUS)
						.append(" in database").toString());
					return;
				}

				//process according to where standby server is in the sync process
				int syncStatus = -1;
				// An unreadable status ends the method with nothing restored or reset.
				try{syncStatus = Integer.parseInt(syncStatusValue);}catch(NumberFormatException e)
				{
					RMLog.log.warning(this,"failSynchronization",
						new StringBuffer("Invalid property value found for ").append(CSM_PROPERTY_STANDBY_SYNC_STATUS)
						.append(" = ").append(syncStatusValue)
						.toString());
					return;
				}

				//logic falls through so later states also run the earlier clean up steps
				switch( syncStatus )
				{
				case SYNC_RECEIVING_UPDATES:
				case SYNC_CMDFILES_DONE:
				case SYNC_RENAME_DONE:
					haDB = new HaDBCmdHandler();
					if(!performMoveData)
					{

						for(int i=0; i<dbTables.length; i++)
						{
							try
							{
								//drop the tables created from the DDL commands 
								haDB.runSqlUpdate(DROP_STATEMENT, new Object[]{dbTables[i].fullTableName});
							}catch(UndefinedObjectException e)
							{
								RMLog.log.warning(this,"failSynchronization", 
									new StringBuffer("Table was not created yet: ").append(dbTables[i].fullTableName).toString());
							}catch(CSMDBException e)
							{
								RMLog.log.exception(this,"failSynchronization", e);
							}
						}
					}

					/* falls through to add this common step */

				case SYNC_STARTING:
					// Null only when entering at SYNC_STARTING. Otherwise the handler opened above
					// is reused.
					if(haDB==null) haDB = new HaDBCmdHandler();
					for(int i=0; i<dbTables.length; i++)
					{
						if(performMoveData)
						{
							// An unlisted table threw during its move before being listed, so its
							// own rows were not cleared and it is left as is.
							if(movedDataTableList.contains(dbTables[i].fullTableName))
							{
								// A CSMDBException here is not caught per table. It ends the
								// restore loop and skips the status reset below.
								moveDataBetweenTables(haDB, new StringBuffer(dbTables[i].fullTableName).append(TABLE_BACKUP_SUFFIX).toString(), 
									dbTables[i].fullTableName);
							}else
							{
								RMLog.log.warning(this,"failSynchronization", 
									new StringBuffer("Table was not fully copied into the backup table: ")
									.append(dbTables[i].tableNameNoSchema).append(TABLE_BACKUP_SUFFIX).toString());
							}
						}else
						{
							try
							{
								//rename the tables to original names
								haDB.runSqlUpdate(RENAME_STATEMENT, 
									new Object[]{dbTables[i].fullTableName+TABLE_BACKUP_SUFFIX, dbTables[i].tableNameNoSchema});
							}catch(UndefinedObjectException e)
							{
								RMLog.log.warning(this,"failSynchronization", 
									new StringBuffer("Table does not exist to be renamed: ")
									.append(dbTables[i].tableNameNoSchema).append(TABLE_BACKUP_SUFFIX).toString());
							}catch(CSMDBException e)
							{
								RMLog.log.exception(this,"failSynchronization", e);
							}
						}
					}

					//record for persistence
					if(!updateSyncStatus(SYNC_NOTSTARTED))
					{
						RMLog.log.warning(this,"failSynchronization",
							new StringBuffer("Could not update property: ").append(CSM_PROPERTY_STANDBY_SYNC_STATUS)
							.append(" in database").toString());
						return;
					}
					break;

				default:
					//nothing more to do
					break;
				}
			}
		}catch(Throwable ex)
		{
			RMLog.log.exception(this,"failSynchronization:default",  ex);
		}finally
		{
			if(haDB!=null) try{haDB.close();}catch(Exception ex)
			{
				RMLog.log.exception(this,"failSynchronization:haDB.close()",  ex);
			}
		}

		RMLog.log.exit(this,"failSynchronization", msg.toString());
	}

	/**
	 * Performs the following tables on the database: 
	 * 2) removes all backup tables that were previously backed up
	 */
	@Override
	public final void synchronizationCompleted()
	{
		RMLog.log.entry(this,"synchronizationCompleted");

		// Checked before the lock so a stopped sync returns without waiting.
		if(stopSync.get())
		{
			RMLog.log.debug(this,"synchronizationCompleted", "Told to stop sync, returning.");
			return;
		}

		synchronized(standbySyncLock)
		{
	        //record for persistence
	
			if(!updateSyncStatus(SYNC_UPDATES_DONE))
			{
				RMLog.log.warning(this,"startSynchronization",
					new StringBuffer("Could not update property: ").append(CSM_PROPERTY_STANDBY_SYNC_STATUS)
					.append(" in database").toString());
				haManager.haSyncFailed(new HaSyncFailureMsg(false, 21));
				return;
			}
	
			haManager.haSyncComplete();
	
			//request an automatic backup and a topology refresh
			try
			{
			    BackupManager.getBackupManager().autoBackupIsNeeded(AutoBackupMonitor.BackupOrRefreshEvent.ACTIVE_STANDBY_CHANGE);
			    Repository.topologyRepo.topologyRefreshIsNeeded(AutoBackupMonitor.BackupOrRefreshEvent.ACTIVE_STANDBY_CHANGE);
			}catch(Exception e)
			{
				RMLog.log.exception("HaDBCmdHandler", "updateHaConfig", e);
			}
	
			//grab a database connection and remove the backup tables
			HaDBCmdHandler haDB = new HaDBCmdHandler();
			try
			{
				//loop through all tables and perform the clean up steps
				for(int i=0; i<dbTables.length; i++)
				{
					if(performMoveData)
					{
						try
						{
							// In move mode the _bak tables stay in place but are emptied. In
							// rename mode they are dropped.
							haDB.runSqlUpdate(MOVE_DELETE_STATEMENT, 
								new Object[]{new StringBuffer(dbTables[i].fullTableName).append(TABLE_BACKUP_SUFFIX).toString()});
						}catch(CSMDBException ex)
						{
							RMLog.log.warning(this,"synchronizationCompleted", 
								new StringBuffer("Failed to delete the data from the backup table: ").append(dbTables[i].fullTableName)
								.append(TABLE_BACKUP_SUFFIX).toString());
							RMLog.log.exception(this,"synchronizationCompleted", ex);
						}
					}else
					{
						try
						{
							haDB.runSqlUpdate(DROP_STATEMENT, new Object[]{dbTables[i].fullTableName+TABLE_BACKUP_SUFFIX});
						}catch(CSMDBException ex)
						{		
							//log exception but continue processing; the backup table is left in the database
							RMLog.log.exception(this,"synchronizationCompleted", ex);
	
							RMLog.log.message(this,"synchronizationCompleted","IWNR3000W", new String[]{dbTables[i].fullTableName+TABLE_BACKUP_SUFFIX});
	
							//rename the backup table to the error suffix
							try
							{
								// When the drop fails, the backup is renamed to the _err suffix.
								// This frees the _bak name for the next sync.
								haDB.runSqlUpdate(RENAME_STATEMENT, new Object[]{dbTables[i].fullTableName+TABLE_BACKUP_SUFFIX, dbTables[i].tableNameNoSchema+TABLE_ERROR_SUFFIX});
	
								RMLog.log.message(this,"synchronizationCompleted","IWNR3001W", 
								new String[]{dbTables[i].fullTableName+TABLE_BACKUP_SUFFIX, dbTables[i].fullTableName+TABLE_ERROR_SUFFIX});
							}catch(CSMDBException e)
							{
								RMLog.log.message(this,"synchronizationCompleted","IWNR3002W", new String[]{dbTables[i].fullTableName+TABLE_BACKUP_SUFFIX});
							}
						}
					}
				}
	
				//record for persistence
				if(!updateSyncStatus(SYNC_NOTSTARTED))
				{
					RMLog.log.warning(this,"startSynchronization",
						new StringBuffer("Could not update property: ").append(CSM_PROPERTY_STANDBY_SYNC_STATUS)
						.append(" in database").toString());
				}
	
	            //clear out all entries in the ReportingDB
	      		ReportingDB repDB = ReportingDB.getReportingDB(DB.getDB().getDatasource());
	    		repDB.clear();
			}catch(Throwable ex)
			{
				RMLog.log.exception(this,"synchronizationCompleted:default",  ex);
			}finally
			{
				try{haDB.close();}catch(Exception e)
				{
					RMLog.log.exception(this,"synchronizationCompleted:haDB.close()",  e);
				}
			}
	
			// Runs even when backup cleanup failed.
			CSM.getCSM().haStandbySyncCompleted();
		}

		RMLog.log.exit(this,"synchronizationCompleted");
	}

	/**
	 * Returns false on any error opening, updating or reaching the database. Callers then fail the
	 * sync.
	 */
	private boolean updateSyncStatus(int value)
	{
		boolean result = true;
		SessionDBCmdHandler db = null;
		try
		{
			db = new SessionDBCmdHandler();
			db.updatePropertySetting(CSM_PROPERTY_STANDBY_SYNC_STATUS, Integer.toString(value));
		}catch (Exception x)
		{
			RMLog.log.exception(this, "updateSyncStatus db error", x);
			result = false;
		}
		finally
		{
			try{if(db!=null) db.close();}catch(Exception e)
			{
				RMLog.log.exception(this,"updateSyncStatus: error closing connection", e);
			}
		}
		return result;
	}
}
