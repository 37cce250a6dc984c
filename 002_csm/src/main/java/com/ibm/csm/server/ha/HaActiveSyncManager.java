/*
 * Copies every table listed in dbTables from the active server's database to the standby, then
 * resends the heartbeat and PST Copier settings and the z/OS keystore. Each table is read in
 * batches by a massive-query object and turned into parameterised INSERT statements, which
 * HaManager queues to the standby. Any failure ends the run through haManager.haSyncFailed.
 * failSynchronization can stop a run from another thread: it sets stopSync, which the loop checks,
 * and then waits on activeSyncLock until the loop has returned.
 */
package com.ibm.csm.server.ha;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.db.DBService;
import com.ibm.csm.server.db.HaSyncMassiveQuery;
import com.ibm.csm.server.db.HaSyncMassiveQuery_NonDB2;
import com.ibm.csm.server.db.IHaSyncMassiveQuery;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.ha.db.DbSyncMsg;
import com.ibm.csm.server.ha.db.SqlStatement;
import com.ibm.csm.server.ha.msg.HaSyncFailureMsg;
import com.ibm.csm.server.log.RMLog;

import java.util.Iterator;
import java.util.List;

/**
 * The stopSync and failSyncCalledAlready flags are inherited from the base class.
 */
final class HaActiveSyncManager extends HaSyncManager {

    // The lock used to serialize synchronization with sync failure
    // handling.  Synchronization checks the stopSync flag while holding
    // it; failure handling sets the flag and then takes the lock.
    private final Object  activeSyncLock       = new Object();
    public HaActiveSyncManager(HaManager haManager) {
        super(haManager);
    }

    /**
     * Runs the whole sync on the calling thread while holding activeSyncLock. Every exit path,
     * whether success, stop, failure or exception, releases the lock, which lets a waiting
     * failSynchronization proceed.
     */
    public final void startSynchronization() {
        final String METHOD = "startSynchronization()";
        RMLog.log.entry(this, "startSynchronization()");        
        int i; // Loop counter.        
        DbSyncMsg msg = null;
        IHaSyncMassiveQuery haQuery = null;        
        String sqlInsertString = null;
        // Both flags are reset before the lock is taken, so each new run can be stopped, and
        // failed once, again.
        failSyncCalledAlready.set(false); 
        stopSync.set(false);        
        synchronized(activeSyncLock) {
            try {
                haManager.haSyncPending();
                haManager.haSyncStart();
                for (i = 0; i < dbTables.length; i++) {
                    // The stop flag is checked before each table and after each batch is built, so
                    // a stop takes effect within at most one batch.
                    if (stopSync.get()) {
                        RMLog.log.debug(this, "startSynchronization", "Told to stop sync, returning; (1) at index " + i);
                        return;
                    }
                    // Let CSM start processing this table for sync'ing.
                    haManager.haSyncTableStart(dbTables[i].fullTableName);                    
                    
                    //DB2 
                    if( DBService.isDB2() && !DBService.isZOS() )
                    {
                        // DB2 on platforms other than z/OS uses HaSyncMassiveQuery; all other
                        // databases, including DB2 for z/OS, use the non-DB2 variant.
                        haQuery = new HaSyncMassiveQuery(dbTables[i].fullTableName, dbTables[i].indexColumn);                                                       
                    }
                    else
                    { 
                        //Non-DB2 databases and DB2 for z/OS.
                        haQuery = new HaSyncMassiveQuery_NonDB2(dbTables[i].fullTableName, dbTables[i].indexColumn);
                    }                       
                           
                    try {
                        // The INSERT text is built once per table from the query's column names
                        // and reused for every row. A null column list gives a null string and
                        // only a warning.
                        sqlInsertString = formatSqlInsertString(dbTables[i].fullTableName, haQuery.getColumnNames());                        
                        if( sqlInsertString == null) {
                            RMLog.log.warning(this, "startSynchronization()", "There were no rows found for the table: " + dbTables[i].fullTableName);
                        }
                                                
                        // Each batch becomes one DbSyncMsg. A null batch makes formatDbSyncMsg
                        // return null, and the sync fails.
                        while (haQuery.hasMoreResults()) {
                            msg = formatDbSyncMsg(haQuery.getNextResults(), dbTables[i].fullTableName, sqlInsertString);
                            if (msg == null) {
                                RMLog.log.error(this, "startSynchronization()", "Error synchronizing table: " + dbTables[i].fullTableName);
                                haManager.haSyncFailed(new HaSyncFailureMsg(true, 17));
                                return;
                            }
                            else {
                                if (stopSync.get()) {
                                    RMLog.log.debug(this, "startSynchronization", "Told to stop sync, returning; (2) at index " + i);
                                    return;
                                }
                            }
                            // The manager's send can drop the batch or fail the sync if the table
                            // is not pending or the queue is full; its result is not checked here.
                            haManager.sendSyncDbCmd(msg);
                        }                                                
                        //Let CSM know it is done processing the table
                        haManager.haSyncTableComplete(dbTables[i].fullTableName);
                    } finally {
                        if(haQuery != null) {
                            try {
                                haQuery.close();
                            } catch (CSMDBException ex) {
                                RMLog.log.exception(this,"startSynchronization:close:1", ex);
                            }
                        }
                    }                                        
                }
                
                // The settings are resent only after every table has been copied. If either resend
                // fails, the sync fails before haSyncComplete is reached.
                if (SessionDBCmdHandler.redoHeartbeatSetting() != true) {
                    RMLog.log.error(this, "startSynchronization()", "Error sending the heartbeat setting to the standby");
                    haManager.haSyncFailed(new HaSyncFailureMsg(true, 24));
                    return;
                }  
                
                if (SessionDBCmdHandler.redoPSTCopierSetting() != true) {
                    RMLog.log.error(this, METHOD, "Error sending the PST Copier setting to the standby");
                    haManager.haSyncFailed(new HaSyncFailureMsg(true, 24));
                    return;                    
                }
                
                //Send the z/OS keystore from the active csm to the standby csm
                if (!CSM.getSystemManager().sendZOSKeyStoreToHA())
                {
                    //Continue, but log that there was a problem with copying the keystore from active to standby.
                	RMLog.log.message(this,"startSynchronization", new CmdResult("IWNR4208E",new String[]{}));
                }
                       
                haManager.haSyncComplete();
            }
            catch (CSMDBException e) {
                haManager.haSyncFailed( new HaSyncFailureMsg(true, 17));
            }
            catch (Throwable t) {
                RMLog.log.exception(this, "startSynchronization", t);
                haManager.haSyncFailed(new HaSyncFailureMsg(true, 23));
            }
            finally {
                if(haQuery != null) {
                    try {
                        haQuery.close();
                    } catch (CSMDBException ex) {
                        RMLog.log.exception(this,"startSynchronization:close:2", ex);
                    }
                }
            }                      
        }
    
        RMLog.log.exit(this, "startSynchronization()");
    }
    
    /**
     * Builds a parameterised INSERT statement, one placeholder per column, and expects at least
     * one column name. Example: table T with columns {A, B} gives "INSERT INTO T (A, B)  VALUES(
     * ?,  ?)".
     */
    private final String formatSqlInsertString(String tableName, String[] columnNames) {
        if (columnNames == null) {
            return null;
        }
        else {
            StringBuffer insert = new StringBuffer(256); //INSERT INTO <table> (<column>, ..., <column>) VALUES( ?, ..., ?)
            StringBuffer values = new StringBuffer(" VALUES("); //VALUES(
            insert.append("INSERT INTO ").append(tableName).append(" (");
            int i;
            // The loop stops before the last column, so a trailing ", " never appears; the last
            // column and the closing " ?)" are added after it.
            for (i = 0; i < columnNames.length - 1; i++) {
                insert.append(columnNames[i]).append(", ");
                values.append(" ?, ");
            }
            values.append(" ?)"); // add the parameter markers --- using prepared
            // statement
            insert.append(columnNames[columnNames.length - 1]).append(") ").append(values);
            RMLog.log.debug(this, "synchronizeTable", insert.toString());
    
            return insert.toString();
        }            
    }

    /**
     * Pairs each row, an Object[] of column values in the query's column order, with the shared
     * INSERT text. Three rows give three SqlStatements in one DbSyncMsg.
     */
    private final DbSyncMsg formatDbSyncMsg(List rows, String tableName, String sqlInsert) {
        if (rows == null) {
            return null;
        }

        SqlStatement[] sql = new SqlStatement[rows.size()];
        Iterator it = rows.listIterator();
        int i = 0;
        while (it.hasNext()) {
            sql[i++] = new SqlStatement(sqlInsert, (Object[]) it.next());
        }

        return new DbSyncMsg(tableName, sql);
    }

    /**
     * Fails the sync at most once per run. The compareAndSet lets only the first caller through,
     * and the flag is cleared again when the next run starts.
     */
    public final void failSynchronization(HaSyncFailureMsg msg) {
        RMLog.log.entry(this, "failSynchronization()");

        // Only do this once.
        if (!failSyncCalledAlready.compareAndSet(false, true)) {
            return;
        }

        // The flag is set before the lock is taken. A running sync sees it at its next check,
        // returns and releases the lock; otherwise this thread would wait for the whole copy to
        // finish.
        stopSync.set(true);
        RMLog.log.debug(this,"failSynchronization", "synchronizing on syncOnThis");
        synchronized (activeSyncLock) {
            RMLog.log.debug(this,"failSynchronization", "calling haSyncFailed()");
            // Because this runs under the lock, haSyncFailed is never called while the copy loop
            // is still sending rows.
            haManager.haSyncFailed(msg);
        }

        RMLog.log.exit(this, "startSynchronization()");
    }

    public final void synchronizationCompleted() {
        //While in the active, we will not process any sync completion.
    }
    
}
