/*
 * Stores and reads backup bookkeeping rows in the REPMGR.BACKUPRESULT and REPMGR.BACKUPVOLUME
 * tables, and inserts dual-control events into REPMGR.DCEVENT. Each public static method builds
 * parameterized SQL with a StringBuilder and runs it on its own new DBCmdHandler. It closes that
 * handler in a finally block, so the methods share no connection or state apart from CLASSNAME.
 * Reads turn rows into objects through the private buildBackupResult and buildBackupVolume
 * helpers. insertBackupVolume writes a row and then reads it back through getBackupVolume, and
 * updateAllBackupVolumesForBackupID calls updateBackupVolume once per volume.
 */
package com.ibm.csm.server.db;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.events.DualControlEvent;
import com.ibm.csm.common.results.query.BackupInfo;
import com.ibm.csm.common.results.query.BackupResult;
import com.ibm.csm.common.results.query.BackupVolume;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SessionDBCmdHandler extends DBCmdHandler {
	/**
	 * Class name passed to every Log and RMLog call as the source of the message.
	 */
	public static final String CLASSNAME = SessionDBCmdHandler.class.getName();
	
	/**
	 * Returns the BackupResult matching session, sequence and backup id, or null when no row
	 * matches. BACKUPSEQUENCE is filtered on but not selected, so the built object never carries
	 * it.
	 */
	public static BackupResult getBackupResult(String session, String backupSeq, int ID) throws CSMDBException, SQLException {
		final String METHOD = "getBackupResult";

	    DBCmdHandler db = new DBCmdHandler();
	    ResultSet rs = null;
	    BackupResult br = null;
	    try {
	        StringBuilder sb = new StringBuilder();
	        sb.append( "SELECT " ).append( "SESSION" ).append( ", " );
	        sb.append( "BACKUPID" ).append( ", " );
	        sb.append( "ALLVOLSBACKEDUP" ).append( ", " );
	        sb.append( "LASTRESULTMSGKEY" ).append( ", " );
	        sb.append( "LASTRESULTINSERTS" ).append( ", " );
	        sb.append( "LASTRESULTTIME" ).append( " " );

	        sb.append( "FROM " ).append( "REPMGR.BACKUPRESULT" ).append( " " );
	        sb.append( "WHERE " ).append( "SESSION" ).append( " = ? " );
	        sb.append( "AND " ).append( "BACKUPSEQUENCE" ).append( " = ? " );
	        sb.append( "AND " ).append( "BACKUPID" ).append( " = ? " );

	        String str = sb.toString();
	        // The three values bind in placeholder order: SESSION, BACKUPSEQUENCE, BACKUPID. The
	        // int is boxed so it binds as an integer.
	        rs = db.query( str, new Object[]{ session, backupSeq, Integer.valueOf( ID ) } );
	        // If several rows match, each one overwrites br, so the last row returned wins.
	        while ( rs.next() ) {
	            br = buildBackupResult( rs );
	        }
	    } finally {
	        // The result set is closed before the handler. Close failures are only logged, so they
	        // cannot replace an exception from the query or discard a result already built.
	        if ( rs != null ) {
	            try {
	                rs.close();
	            } catch ( Exception e ) {
	                Log.exception( CLASSNAME, METHOD + "rs.close", e );
	            }
	        }
	        try {
	            db.close();
	        } catch ( CSMDBException e ) {
	        	Log.exception( CLASSNAME, METHOD, e );
	        }
	    }
	 
	    return br;
	}
	
	/**
	 * Overwrites the result row keyed by session, seq and br.getBackupID(). Returns true only when
	 * the update reports at least one affected row.
	 */
	public static boolean updateBackupResult(BackupResult br, String session, String seq) throws CSMDBException, SQLException {
		final String METHOD = "updateBackupResult";
		DBCmdHandler db = new DBCmdHandler();
		int count;
		StringBuilder update = new StringBuilder();
		ArrayList<Object> objects = new ArrayList<Object>();
		update.append( "UPDATE " ).append( "REPMGR.BACKUPRESULT" ).append( " SET " );
		update.append( "BACKUPTIME" ).append( "= ?, " );
		update.append( "ALLVOLSBACKEDUP" ).append( "= ?, " );
		update.append( "LASTRESULTMSGKEY" ).append( "= ?, " );
		update.append( "LASTRESULTINSERTS" ).append( "= ?, " );
		update.append( "LASTRESULTTIME" ).append( "= ? " );
		// Bind values must follow placeholder order: the five SET columns first, then the three
		// WHERE keys added below.
		objects.add("");
		objects.add( br.areAllVolumesBackedUp() );
		objects.add( br.getMsgKey() );
        objects.add( br.getInserts() );
        // br.getBaseDate() must be non-null, or this line throws NullPointerException before any
        // SQL runs.
        Timestamp sqlTimestamp = new Timestamp( (br.getBaseDate()).getTime() );
        objects.add( sqlTimestamp );
        update.append( "WHERE " ).append( "SESSION" ).append( " = ? " );
        update.append( "AND " ).append( "BACKUPSEQUENCE" ).append( " = ? " );
        update.append( "AND " ).append( "BACKUPID" ).append( " = ? " );
        objects.add( session );
        objects.add( seq );
        objects.add( br.getBackupID() );

        String iStr = update.toString();
		// Only the SQL text with its placeholders is logged, never the bound values.
		Log.debug( CLASSNAME, METHOD, iStr );

		try {
			count = db.update( iStr, objects.toArray() );
		} finally {
			try {
				db.close();
			} catch ( CSMDBException csmdbe ) {
				Log.exception( CLASSNAME, METHOD, csmdbe );
			}
		}
		// A count of 0 means no row matched the key, and the method then returns false rather than
		// throwing.
		return count > 0 ? true : false;
	}
	
	/**
	 * Deletes the result row for one session, sequence and backup id. A key that matches nothing
	 * deletes nothing and raises no error here.
	 */
	public static void removeBackupResult(String session, String seq, int backupID) throws CSMDBException {
		final String METHOD = "removeBackupResult";
		DBCmdHandler

		db = new DBCmdHandler();
		StringBuilder remove = new StringBuilder();
		remove.append( "DELETE FROM " ).append( "REPMGR.BACKUPRESULT" ).append( " " );
		remove.append( " WHERE " ).append( "SESSION" ).append( " = ? " );
		remove.append( " AND " ).append( "BACKUPSEQUENCE" ).append( " = ? " );
		remove.append( " AND " ).append( "BACKUPID" ).append( " = ? " );

		String iStr = remove.toString();

		Log.debug( CLASSNAME, METHOD, iStr );

		try {
			// This uses the three-argument update form with true, as the other inserts and deletes
			// here do, while the plain updates use the two-argument form.
			db.update( iStr, new Object[]{ session, seq, Integer.valueOf( backupID ) }, true );
		} finally {
			try {
				db.close();
			} catch ( CSMDBException csmdbe ) {
				Log.exception( CLASSNAME, METHOD, csmdbe );
			}
		}
	}
	
	/**
	 * Inserts one volume row built from cr and returns the row as stored, reread with a separate
	 * query so that SOURCENICKNAME is filled in.
	 */
	public static BackupVolume insertBackupVolume(String session, String backupSeq, int backupID, String volID, BackupVolume cr) throws CSMDBException, SQLException {
		final String METHOD = "insertBackupVolume";
		DBCmdHandler

		db = new DBCmdHandler();
		StringBuilder

		insert = new StringBuilder();
		Object[] objects = null;

		insert.append( "INSERT INTO " ).append( "REPMGR.BACKUPVOLUME" ).append( "(" );
		insert.append( "SESSION" ).append( ", " );
		insert.append( "BACKUPSEQUENCE" ).append( ", " );
		insert.append( "BACKUPID" ).append( ", " );
		insert.append( "VOLID" ).append( ", " );
		insert.append( "CHECKINSUCCESS" ).append( ", " );
		insert.append( "LASTRESULTMSGKEY" ).append( ", " );
		insert.append( "LASTRESULTINSERTS" ).append( ", " );
		insert.append( "LASTRESULTTIME" ).append( ") values(?, ?, ?, ?, ?, ?, ?, ?) " );
		// cr.getBaseDate() must be non-null or this throws before the insert.
		Timestamp     sqlTimestamp = new Timestamp((cr.getBaseDate()).getTime());
		String msgkey = cr.getMsgKey();
		String[] inserts = cr.getInserts();
		// Order matches the eight column names above. backupID is autoboxed to Integer, and the
		// inserts array is handed to the handler as a single value.
		objects = new Object[]{ session, backupSeq, backupID, volID, cr.isCheckinSuccess(), msgkey, inserts, sqlTimestamp };

		String iStr = insert.toString();
		Log.debug( CLASSNAME, METHOD, iStr );
		try {
			db.update( iStr, objects, true );
		} finally {
			try {
				db.close();
			} catch ( CSMDBException csmdbe ) {
				Log.exception( CLASSNAME, METHOD, csmdbe );
			}
		}
		BackupVolume retObj;
		// This runs only if the insert and close did not throw. It opens a second handler, so the
		// inserted row must be visible to a new handler for retObj to be non-null.
		retObj = getBackupVolume( session, backupSeq, backupID, volID);
		return retObj;
	}
	
	/**
	 * Returns the single volume row for the four-part key, or null when none matches. A correlated
	 * subquery on EC.ELEMENTS supplies the volume nickname, which is null when no element has that
	 * id.
	 */
	public static BackupVolume getBackupVolume(String session, String backupSeq, int backupID, String volID) throws CSMDBException, SQLException{
		final String METHOD = "getBackupVolume";
		DBCmdHandler db = new DBCmdHandler();
        ResultSet rs = null;
        BackupVolume bv = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append( "SELECT " ).append( "VOLID" ).append( ", " );
            sb.append( "CHECKINSUCCESS" ).append( ", " );
            sb.append( "BACKUPID" ).append( ", " );
            sb.append( "LASTRESULTMSGKEY" ).append( ", " );
            sb.append( "LASTRESULTINSERTS" ).append( ", " );
            sb.append( "LASTRESULTTIME" ).append( ", " );
            sb.append( "(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.BACKUPVOLUME.VOLID) as " ).append( "SOURCENICKNAME" ).append( " " );

            sb.append( "FROM " ).append( "REPMGR.BACKUPVOLUME" ).append( " " );
            sb.append( "WHERE " ).append( "SESSION" ).append( " = ? " );
            sb.append( "AND " ).append( "BACKUPSEQUENCE" ).append( " = ? " );
            sb.append( "AND " ).append( "BACKUPID" ).append( " = ? " );
            sb.append( "AND " ).append( "VOLID" ).append( " = ? " );

            String str = sb.toString();
            rs = db.query( str, new Object[]{ session, backupSeq, Integer.valueOf( backupID ), volID } );
            // If several rows match, the last row built is returned.
            while ( rs.next() ) {
            	bv = buildBackupVolume( rs );
            }
        } finally {
            if ( rs != null ) {
                try {
                    rs.close();
                } catch ( Exception e ) {
                    RMLog.log.exception( CLASSNAME, METHOD + "rs.close", e );
                }
            }
            try {
                db.close();
            } catch ( CSMDBException e ) {
            	RMLog.log.exception( CLASSNAME, METHOD, e );
            }
        }
        return bv;
	}
	
	/**
	 * Returns every volume of one backup, keyed by volume id. The map is empty, never null, when
	 * nothing matches.
	 */
	public static HashMap<String,BackupVolume> findBackupVolumesByBackupID(String session, String backupSeq, int backupID) throws CSMDBException, SQLException{
		final String METHOD = "getBackupVolume";
		DBCmdHandler db = new DBCmdHandler();
        ResultSet rs = null;
        HashMap<String,BackupVolume> volumes = new HashMap <String,BackupVolume>();
        try {
            StringBuilder sb = new StringBuilder();
            sb.append( "SELECT " ).append( "VOLID" ).append( ", " );
            sb.append( "CHECKINSUCCESS" ).append( ", " );
            sb.append( "BACKUPID" ).append( ", " );
            sb.append( "LASTRESULTMSGKEY" ).append( ", " );
            sb.append( "LASTRESULTINSERTS" ).append( ", " );
            sb.append( "LASTRESULTTIME" ).append( "," );
            sb.append( "(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.BACKUPVOLUME.VOLID) as " ).append( "SOURCENICKNAME" ).append( " " );

            sb.append( "FROM " ).append( "REPMGR.BACKUPVOLUME" ).append( " " );
            sb.append( "WHERE " ).append( "SESSION" ).append( " = ? " );
            sb.append( "AND " ).append( "BACKUPSEQUENCE" ).append( " = ? " );
            sb.append( "AND " ).append( "BACKUPID" ).append( " = ? " );

            String str = sb.toString();
            rs = db.query( str, new Object[]{ session, backupSeq, Integer.valueOf( backupID ) } );
            while ( rs.next() ) {
            	BackupVolume vol = buildBackupVolume( rs );
            	// Rows with the same volume id replace one another, so only the last one read
            	// remains in the map.
            	volumes.put(vol.getVolumeID(), vol);
            }
        } finally {
            if ( rs != null ) {
                try {
                    rs.close();
                } catch ( Exception e ) {
                    RMLog.log.exception( CLASSNAME, METHOD + "rs.close", e );
                }
            }
            try {
                db.close();
            } catch ( CSMDBException e ) {
            	RMLog.log.exception( CLASSNAME, METHOD, e );
            }
        }
        return volumes;
	}
	
	/**
	 * Returns every volume row for a session and backup sequence across all backup ids, in the
	 * order the database returns them. Timing output is written only when the configuration flag
	 * is set.
	 */
	public static List<BackupVolume> findBackupVolumesBySessionAndRolePair(String session, String backupSeq) throws CSMDBException, SQLException{
		final String METHOD = "findBackupVolumesBySessionAndRolePair";
		DBCmdHandler db = new DBCmdHandler();
        ResultSet rs = null;
        ArrayList<BackupVolume> volumes = new ArrayList <BackupVolume>();
        // The flag is read once per call and defaults to false, so all the debug logging below is
        // skipped unless it is configured.
        boolean debug = CSMConfiguration.get("csm.server.sgc_init.debug", false);
        try {
            StringBuilder sb = new StringBuilder();
            sb.append( "SELECT " ).append( "VOLID" ).append( ", " );
            sb.append( "BACKUPID" ).append( ", " );
            sb.append( "CHECKINSUCCESS" ).append( ", " );
            sb.append( "LASTRESULTMSGKEY" ).append( ", " );
            sb.append( "LASTRESULTINSERTS" ).append( ", " );
            sb.append( "LASTRESULTTIME" ).append( "," );
            sb.append( "(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.BACKUPVOLUME.VOLID) as " ).append( "SOURCENICKNAME" ).append( " " );

            sb.append( "FROM " ).append( "REPMGR.BACKUPVOLUME" ).append( " " );
            sb.append( "WHERE " ).append( "SESSION" ).append( " = ? " );
            sb.append( "AND " ).append( "BACKUPSEQUENCE" ).append( " = ? " );

            String str = sb.toString();
            if(debug) Log.debug( CLASSNAME, METHOD, str.toString() );
            Date beforetime = new Date();
            rs = db.query( str, new Object[]{ session, backupSeq } );
            Date aftertime = new Date();
            // This logs how long db.query took, measured in wall-clock milliseconds from two Date
            // objects.
            if(debug) Log.debug( CLASSNAME, METHOD, "query returned in " + (aftertime.getTime() - beforetime.getTime() ) + " milliseconds" );
            int i = 0;
            beforetime = new Date();
            boolean takeTime = false;
            while ( rs.next() ) {
            	// The flag is raised on rows 0, 1000, 2000 and so on. After that row is built, the
            	// elapsed time is logged and the clock restarts. For example, the message at i =
            	// 1000 covers rows 1 through 1000.
            	if(debug && i % 1000 == 0)
                {
                    takeTime = true;
                    Log.debug(CLASSNAME, METHOD, "processing result " + i);
                }
                // A row that fails to build, for example because its inserts blob cannot be turned
                // into String[], is logged and left out. The other rows are still returned.
                try {
                	volumes.add( buildBackupVolume( rs ) );
                } catch (Exception e) {
                	Log.exception( SessionDBCmdHandler.class, METHOD, e );
                }
            	
            	if(debug && takeTime)
                {
                    aftertime = new Date();
                    Log.debug(CLASSNAME, METHOD, "time to process 1000 results was " + (aftertime.getTime() - beforetime.getTime() ) + " milliseconds");
                    takeTime = false;
                    beforetime = new Date();
                }
            	i++;
            }
            
        } finally {
            if ( rs != null ) {
                try {
                    rs.close();
                } catch ( Exception e ) {
                    RMLog.log.exception( CLASSNAME, METHOD + "rs.close", e );
                }
            }
            try {
                db.close();
            } catch ( CSMDBException e ) {
            	RMLog.log.exception( CLASSNAME, METHOD, e );
            }
        }
        
        return volumes;
	}
	
	/**
	 * Updates each volume under the given backup id, using the volume's own id as VOLID. Returns
	 * true when at least one update matched no row, and false when all matched or the collection
	 * is empty.
	 */
	public static boolean updateAllBackupVolumesForBackupID(String session, String seq, int backupID, Collection<BackupVolume> volumes) throws CSMDBException, SQLException {
		final String METHOD = "updateAllBackupVolumesForBackupID";
		boolean failure = false;
		for(BackupVolume bv : volumes)
		{
			// Each call opens and closes its own handler. An exception stops the loop, so later
			// volumes are not attempted and the exception reaches the caller.
			if(!updateBackupVolume(session,seq,backupID,bv.getVolumeID(),bv))
			{
				failure = true;
			}
			
		}
		return failure;
	}
	
	/**
	 * Overwrites one volume row's check-in flag and last result. Returns true only when at least
	 * one row was affected.
	 */
	public static boolean updateBackupVolume(String session, String seq, int backupID, String volID, BackupVolume cr) throws CSMDBException, SQLException {
		final String METHOD = "updateBackupResult";
		DBCmdHandler db = new DBCmdHandler();
		int count;
		StringBuilder update = new StringBuilder();
		ArrayList<Object> objects = new ArrayList<Object>();
		update.append( "UPDATE " ).append( "REPMGR.BACKUPVOLUME" ).append( " SET " );
		update.append( "CHECKINSUCCESS" ).append( "= ?, " );
		update.append( "LASTRESULTMSGKEY" ).append( "= ?, " );
		update.append( "LASTRESULTINSERTS" ).append( "= ?, " );
		update.append( "LASTRESULTTIME" ).append( "= ? " );
		// The four SET values come first, then the four WHERE keys, matching the placeholder order
		// in the SQL.
		objects.add( cr.isCheckinSuccess() );
		objects.add( cr.getMsgKey() );
        objects.add( cr.getInserts() );
        Timestamp sqlTimestamp = new Timestamp( (cr.getBaseDate()).getTime() );
        objects.add( sqlTimestamp );
        update.append( "WHERE " ).append( "SESSION" ).append( " = ? " );
        update.append( "AND " ).append( "BACKUPSEQUENCE" ).append( " = ? " );
        update.append( "AND " ).append( "BACKUPID" ).append( " = ? " );
        update.append( "AND " ).append( "VOLID" ).append( " = ? " );
        objects.add( session );
        objects.add( seq );
        // The backup id is bound as a String here, while the other methods in this class bind it
        // as an Integer.
        objects.add( String.valueOf(backupID) );
        objects.add(volID);
        
        String iStr = update.toString();
		Log.debug( CLASSNAME, METHOD, iStr );

		try {
			count = db.update( iStr, objects.toArray() );
		} finally {
			try {
				db.close();
			} catch ( CSMDBException csmdbe ) {
				Log.exception( CLASSNAME, METHOD, csmdbe );
			}
		}
		return count > 0 ? true : false;
	}
	
	/**
	 * Deletes exactly one backup id, matching it with equality rather than <=.
	 */
	public static void removeBackupVolume(String session,String seq,int backupID, String volID) throws CSMDBException{
		removeBackupVolume(session, seq, backupID, volID, false);
	}
	
	/**
	 * Deletes volume rows for a session and sequence. When lessThanBackupId is true it matches
	 * every backup id up to and including backupID. For example, backupID 5 removes ids 5, 4, 3
	 * and so on.
	 */
	public static void removeBackupVolume(String session,String seq,int backupID, String volID, boolean lessThanBackupId) throws CSMDBException{
		final String METHOD = "removeBackupVolume";
		DBCmdHandler db = new DBCmdHandler();
		StringBuilder remove = new StringBuilder();
		remove.append( "DELETE FROM " ).append( "REPMGR.BACKUPVOLUME" ).append( " " );
		remove.append( " WHERE " ).append( "SESSION" ).append( " = ? " );
		remove.append( " AND " ).append( "BACKUPSEQUENCE" ).append( " = ? " );
		remove.append( " AND " ).append( "BACKUPID" );
		if(lessThanBackupId) {
		    remove.append( " <= ? " );
		} else {
		    remove.append( " = ? " );
		}

		ArrayList<Object> objects = new ArrayList<Object>();
		objects.add(session);
		objects.add(seq);
		objects.add(backupID);

		// With a null volID the VOLID filter is dropped and every volume under the matched backup
		// ids is deleted. With a volID given, only that volume's rows go. The bind list grows in
		// step with the placeholders.
		if(volID != null)
		{
			remove.append( " AND " ).append( "VOLID" ).append( " = ? " );
			objects.add(volID);
		}
		
		String iStr = remove.toString();

		Log.debug( CLASSNAME, METHOD, iStr );

		try {
			db.update( iStr, objects.toArray(), true );
		} finally {
			try {
				db.close();
			} catch ( CSMDBException csmdbe ) {
				Log.exception( CLASSNAME, METHOD, csmdbe );
			}
		}
	}
    
    /**
     * Builds a BackupInfo from a row carrying session, sequence, recovery and last-backup columns.
     * Per JDBC, getInt yields 0 for SQL NULL, so a missing id reads as 0.
     */
    private static BackupInfo buildBackupInfo( ResultSet rs ) throws SQLException {
		BackupInfo bi = null;
		String session = rs.getString( "SESSION" );
		String seq = rs.getString( "BACKUPSEQUENCE" );
        String recovSeq = rs.getString( "RECOVERYSEQUENCE" );
		int lastBackupID = rs.getInt( "LASTBACKUPID" );
        String lastBackupTime = rs.getString( "LASTBACKUPTIME" );
        String lastRecovTime = rs.getString( "LASTRECOVEREDBACKUP" );
        int lastRecovID = rs.getInt( "LASTRECOVEREDBACKUPID" );
		bi =
			new BackupInfo( session, seq, lastBackupID, lastBackupTime, recovSeq, lastRecovTime, lastRecovID );
		
		return bi;
	}
    
    /**
     * Maps one BACKUPRESULT row into a BackupResult. It needs SESSION, BACKUPID, ALLVOLSBACKEDUP,
     * LASTRESULTMSGKEY, LASTRESULTINSERTS and LASTRESULTTIME in the select list, and a missing
     * column raises SQLException.
     */
    private static BackupResult buildBackupResult( ResultSet rs ) throws SQLException {
    	final String METHOD = "buildBackupResult";
		BackupResult br = null;
		boolean allVolsBackedUp;
		
		String session = rs.getString( "SESSION" );
		int backupID = rs.getInt( "BACKUPID" );
		// JDBC getBoolean returns false for SQL NULL, so an unset flag reads as not all volumes
		// backed up.
		allVolsBackedUp = rs.getBoolean( "ALLVOLSBACKEDUP" );
		String lrmsgkey = rs.getString( "LASTRESULTMSGKEY" );
		Blob lrBlob = rs.getBlob( "LASTRESULTINSERTS" );
		// The blob is deserialized by DBUtility and cast. A stored object that is not a String[]
		// throws ClassCastException, which is not an SQLException.
		String[] lastResultInserts = (String[])DBUtility.blobToObject( lrBlob );
		Timestamp cmdDate = rs.getTimestamp( "LASTRESULTTIME" );
		
		br = new BackupResult(lrmsgkey, lastResultInserts, cmdDate, session, backupID);
		// The flag is not a constructor argument, so it is set after construction.
		br.setAllVolumesBackedUp(allVolsBackedUp);
		return br;
	}
    
    /**
     * Maps one BACKUPVOLUME row into a BackupVolume. It needs the SOURCENICKNAME alias, which all
     * three volume queries provide through their EC.ELEMENTS subquery.
     */
    private static BackupVolume buildBackupVolume( ResultSet rs ) throws SQLException {
    	final String METHOD = "buildBackupResult";
		BackupVolume bv = null;
		String volID =rs.getString( "VOLID" );
		String nickname = rs.getString("SOURCENICKNAME");
		int backupID = rs.getInt( "BACKUPID" );
		// SQL NULL reads as false through getBoolean.
		boolean checkinSuccess = rs.getBoolean( "CHECKINSUCCESS" );
		String lrmsgkey = rs.getString( "LASTRESULTMSGKEY" );
		Blob lrBlob = rs.getBlob( "LASTRESULTINSERTS" );
		String[] lastResultInserts = (String[])DBUtility.blobToObject( lrBlob );
		Timestamp cmdDate = rs.getTimestamp( "LASTRESULTTIME" );
		
        bv = new BackupVolume(lrmsgkey, lastResultInserts, cmdDate, volID, nickname, backupID);
        // The check-in flag is set after construction, as it is not a constructor argument.
        bv.setCheckinSuccess(checkinSuccess);
		return bv;
	}
	
	/**
	 * Assigns a new id to dce, inserts it as a REPMGR.DCEVENT row and returns the same object. It
	 * returns null without writing anything when the new id is negative.
	 */
	public static DualControlEvent addDualControlEvent(DualControlEvent dce) throws CSMDBException, SQLException {
		final String METHOD = "addDualControlEvent";
		
		int newId = getNewDCEventID();
		if(newId < 0) return null;
	
		// The id is set on the caller's object before the insert, so it stays changed even if the
		// insert throws.
		dce.setId(newId);
		
		DBCmdHandler db = new DBCmdHandler();
		StringBuilder insert = new StringBuilder();
		Object[]      objects = null;

		insert.append( "INSERT INTO " ).append( "REPMGR.DCEVENT" ).append( "(" );
		insert.append( "ID" ).append( ", " );
		insert.append( "TYPE" ).append( ", " );
		insert.append( "REQ_USER" ).append( ", " );
		insert.append( "TIMESTAMP" ).append( ") values(?, ?, ?, ?) " );
		// The type is stored as its toString() text and the request time as text from
		// RMUtil.getFormattedDate, not as an SQL timestamp.
		objects = new Object[]{ dce.getId(), dce.getType().toString(), dce.getRequestingUser() , RMUtil.getFormattedDate(dce.getTimeRequested())};

		String iStr = insert.toString();
		Log.debug( CLASSNAME, METHOD, iStr );
		try {
			db.update( iStr, objects, true );
		} finally {
			try {
				db.close();
			} catch ( CSMDBException csmdbe ) {
				Log.exception( CLASSNAME, METHOD, csmdbe );
			}
		}
		return dce;
	}
	
}
