/*
 * Builds SQL statements for the REPMGR tables DRIVER, SESSION1, SESSIONGROUP, SEQUENCE and PAIR,
 * logs them, and runs them with values bound to the positional ? markers. Instance methods run
 * through the update inherited from DBCmdHandler. The static driver methods use a handler passed
 * in by the caller. The static group methods create their own DBCmdHandler and close it in a
 * finally block. Booleans and result types are written into the statement text as literal
 * integers. A null name becomes a literal NULL, and its parameter is dropped so the remaining
 * values still line up with the markers.
 */
package com.ibm.csm.server.db;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.driver.DriverControl;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Database commands for sessions, sequences, drivers and pairs.
 */
public class SessionDBCmdHandler
    extends DBCmdHandler {

  /**
   * Used as the log source in the static methods, which have no instance to pass to the logger.
   */
  public static final String CLASSNAME = SessionDBCmdHandler.class.getName();

  /**
   * Updates the consistency group information of a driver of a session.
   * 
   * @param driverID
   *        the driver ID
   * @param sessionName
   *        the name of the session
   * @param cgInfo
   *        DriverControl containing information needed for consistency group support
   * @param sequenceName
   *        the name of the sequence
   * @throws CSMDBException
   */
  public void updateDriverCGInfo(String driverID,
                                 String sessionName,
                                 DriverControl cgInfo,
                                 String sequenceName) throws CSMDBException {

    // Traces the three key values before any SQL is built, so a failing call can be matched to its
    // row in the log.
    RMLog.log.trace(this,
                    "updateDriverCGInfo",
                    "driver: " + driverID + " sessionName: " + sessionName + " sequenceName: " + sequenceName);

    // Build the SQL statement
    StringBuffer update = new StringBuffer("UPDATE REPMGR.DRIVER ");
    // Values are bound by position, so the array passed to update below must keep this order:
    // CGINFO value first, then SESSIONNAME, DRIVERID and SEQUENCENAME.
    update.append("SET ").append("CGINFO").append(" = ? ");
    update.append("WHERE ");
    update.append("SESSIONNAME").append(" = ? ");
    update.append("AND ").append("DRIVERID").append(" = ? ");
    update.append("AND ").append("SEQUENCENAME").append(" = ? ");

    // Execute the SQL statement
    String iStr = update.toString();
    RMLog.log.debug(this, "updateDriverCGInfo", iStr);
    // The DriverControl object is passed to update unconverted. The row count is only logged: if
    // no driver row matches, zero rows are updated and no exception is raised here.
    int numUpdated = update(iStr,
                            new Object[] { cgInfo, sessionName, driverID, sequenceName });
    RMLog.log.debug(this, "updateDriverCGInfo", "numUpdated: " + numUpdated);

  }

  /**
   * Updates the HwCgName (the name of the hardware consistency group) of a driver of a session
   * 
   * @param driverID
   *        the driver ID
   * @param sessionName
   *        the name of the session
   * @param cgName
   *        The hardware consistency group name. This name is optional so it can be null
   * @param sequenceName
   *        the name of the sequence
   * @throws CSMDBException
   */
  public static void updateDriverHWCGName(DBCmdHandler db,
                                          String driverID,
                                          String sessionName,
                                          String cgName,
                                          String sequenceName) throws CSMDBException {

    // Delegates with a fixed column name. The caller-supplied handler is used as is and is not
    // closed by this method or the helper.
    updateDriverCGName(db,
                       driverID,
                       sessionName,
                       cgName,
                       sequenceName,
                       "HWCONSISTENCYGROUPNAME");

  }

  /**
   * Updates the SecondaryCGName of a driver of a session
   * 
   * @param driverID
   *        the driver ID
   * @param sessionName
   *        the name of the session
   * @param cgName
   *        The secondary consistency group name. This name is optional so it can be null
   * @param sequenceName
   *        the name of the sequence
   * @throws CSMDBException
   */
  public static void updateDriverSecondaryCGName(DBCmdHandler db,
                                                 String driverID,
                                                 String sessionName,
                                                 String cgName,
                                                 String sequenceName) throws CSMDBException {

    // Same path as updateDriverHWCGName, but the helper writes the SECONDARYCGNAME column.
    updateDriverCGName(db,
                       driverID,
                       sessionName,
                       cgName,
                       sequenceName,
                       "SECONDARYCGNAME");

  }

  // ************************************************************************************************
  // Private methods
  // ************************************************************************************************

  private static void updateDriverCGName(DBCmdHandler db,
                                         String driverID,
                                         String sessionName,
                                         String cgName,
                                         String sequenceName,
                                         String fieldName) throws CSMDBException {

    // Build the SQL statement
    StringBuilder update = new StringBuilder();
    // fieldName is concatenated straight into the statement text, not bound. The two wrappers
    // above pass fixed column names.
    update.append("UPDATE REPMGR.DRIVER ");
    update.append("SET ").append(fieldName).append(" = ");
    Object[] params;
    // For a null name, the literal NULL is written and the value is left out of params. For
    // example, cgName "CG1" gives four parameters starting with "CG1", while null gives three
    // starting with sessionName. Either way the count matches the ? markers.
    if (cgName == null) {
      update.append("NULL");
      params = new Object[] { sessionName, driverID, sequenceName };
    } else {
      update.append("?");
      params = new Object[] { cgName, sessionName, driverID, sequenceName };
    }
    // Separates the SET value, whether ? or NULL, from the WHERE keyword.
    update.append(" ");
    update.append("WHERE ");
    update.append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("DRIVERID").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ? ");

    // Execute the SQL statement
    String iStr = update.toString();
    // Logged under the literal source and method tags shown here, so these statements appear under
    // "updateDriverCGInfo" in the log.
    RMLog.log.debug("SessionDBCmdHandler", "updateDriverCGInfo", iStr);
    // The row count is discarded. Exceptions from update propagate to the caller of the public
    // wrapper.
    db.update(iStr, params);

  }

  /**
   * Updates the session's description in the database
   * 
   * @param sessionName
   *        the session's name to update
   * @param description
   *        the new description for the session
   * @throws CSMDBException
   */
  public void updateSessionDescription(String sessionName,
                                       String description) throws CSMDBException {
    StringBuffer update = new StringBuffer();
    // A null description is stored as an empty string, so this method never writes NULL into
    // DESCRIPTION.
    if (description == null) {
      description = "";
    }
    update.append("UPDATE REPMGR.SESSION1 SET DESCRIPTION = ? WHERE ");
    update.append("SESSIONNAME").append(" = ?");

    String iStr = update.toString();
    RMLog.log.debug(this, "updateSessionDescription", iStr);
    // Bound order matches the markers: the description for SET, then the session name for WHERE.
    update(iStr,
           new Object[] { description, sessionName });
  }

  /**
   * Gets a list of all session groups in the database.
   * 
   * @return A list of all session group names
   */
  public static List<String> getAllSessionGroups() {
    final String METHOD = "getAllSessionGroups";
    
    // The handler is created here and closed in the finally block, whether or not the query
    // succeeds.
    DBCmdHandler db = new DBCmdHandler();
    ResultSet rs = null;
    List<String> groups = new ArrayList<String>();
    // SQL and database errors are logged, not rethrown. The caller therefore always gets a list,
    // holding whatever rows were read before a failure, or none at all.
    try {
      // Build the SQL query
      StringBuffer sb = new StringBuffer();
      sb.append("SELECT ").append("GROUPNAME");
      sb.append(" FROM REPMGR.SESSIONGROUP");
      String sql = sb.toString();

      // Execute the SQL query
      rs = db.query(sql);

      // Build the List of groups
      while (rs.next()) {
        // wasNull is checked first, so isEmpty is never called on a null name. Null and empty
        // group names are both skipped.
        String group = rs.getString("GROUPNAME");
        if (!rs.wasNull() && !group.isEmpty()) {
          groups.add(group);
        }
      }
    } catch (SQLException sqle) {
      RMLog.log.exception(CLASSNAME, METHOD, sqle);
    } catch (CSMDBException e) {
      RMLog.log.exception(CLASSNAME, METHOD, e);
    } finally {

      // The result set is closed before the handler. A close failure is logged with "rs.close"
      // appended directly to the method name, for example "getAllSessionGroupsrs.close".
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception e) {
          RMLog.log.exception(CLASSNAME, METHOD + "rs.close", e);
        }
      }
      // Runs even after a failed query, so the handler is released on every path. A close failure
      // is only logged.
      try {
        db.close();
      } catch (CSMDBException e) {
        RMLog.log.exception(CLASSNAME, METHOD, e);
      }
    }
    
    // Names come from the SESSIONGROUP table, so a group with no sessions is still listed.
    return groups;
  }
  
  /**
   * Gets a list of all session groups and their count (how many sessions are in that group) in the database.
   * 
   * @return A map of all session group names and the number of sessions in that group
   */
  public static Map<String, Integer> getAllSessionGroupsAndCounts() {
    final String METHOD = "getAllSessionGroupsAndCounts";
    
    DBCmdHandler db = new DBCmdHandler();
    ResultSet rs = null;
    Map<String, Integer> groups = new HashMap<String, Integer>();
    try {
      // Build the SQL query
      StringBuffer sb = new StringBuffer();
      // Counts rows of SESSION1 per GROUPNAME, so only groups holding at least one session appear.
      // For example, three sessions in "A" and one with a NULL group give {"A"=3}, because the
      // NULL group is skipped below.
      sb.append("SELECT ").append("GROUPNAME").append(", COUNT(*) ");
      sb.append("FROM REPMGR.SESSION1 ");
      sb.append("GROUP BY ").append("GROUPNAME");
      String sql = sb.toString();

      // Execute the SQL query
      rs = db.query(sql);

      // Build the Map of session names and counts
      while (rs.next()) {
        // Columns are read by position: 1 is GROUPNAME and 2 is the COUNT(*) value.
        String group = rs.getString(1);
        if (!rs.wasNull() && !group.isEmpty()) {
          // The int count is autoboxed. Each group appears once after GROUP BY, so put never
          // replaces an earlier entry.
          Integer count = rs.getInt(2);
          groups.put(group, count);
        }
      }
    } catch (SQLException sqle) {
      RMLog.log.exception(CLASSNAME, METHOD, sqle);
    } catch (CSMDBException e) {
      RMLog.log.exception(CLASSNAME, METHOD, e);
    } finally {

      if (rs != null) {
        try {
          rs.close();
        } catch (Exception e) {
          RMLog.log.exception(CLASSNAME, METHOD + "rs.close", e);
        }
      }
      try {
        db.close();
      } catch (CSMDBException e) {
        RMLog.log.exception(CLASSNAME, METHOD, e);
      }
    }
    
    // Like getAllSessionGroups, this returns a possibly partial or empty map after a logged
    // failure, never null.
    return groups;
  }
  
  /**
   * Updates the session's group in the database
   * 
   * @param sessionName
   *        the session's name to update
   * @param group
   *        the new group for the session
   * @throws CSMDBException
   */
  public void updateSessionGroup(String sessionName,
                                       String group) throws CSMDBException {
    final String METHOD = "updateSessionGroup";
    
    StringBuffer update = new StringBuffer();
    // A null group is stored as an empty string. Both readers above skip empty names, so such a
    // session is counted in no group.
    if (group == null) {
      group = "";
    }
    update.append("UPDATE REPMGR.SESSION1 SET ");
    update.append("GROUPNAME").append(" = ? WHERE ");
    update.append("SESSIONNAME").append(" = ?");

    String iStr = update.toString();
    RMLog.log.debug(this, METHOD, iStr);
    // This changes only the session row. The SESSIONGROUP table is not touched, so the group is
    // neither created nor removed here.
    update(iStr,
           new Object[] { group, sessionName });
  }
  
  /**
   * Add a group to the SESSIONGROUP table
   * 
   * @param group
   *        The name of the group to add
   * @throws CSMDBException
   */
  public static void addSessionGroup(String group) throws CSMDBException {
    final String METHOD = "addSessionGroup";
    
    // A null or empty name returns before a handler is created, so nothing is inserted and no
    // connection is opened.
    if (group == null || group.isEmpty()) {
      return;
    }
    
    DBCmdHandler db = new DBCmdHandler();
    // Build the SQL command
    StringBuffer insert = new StringBuffer();
    insert.append("INSERT INTO REPMGR.SESSIONGROUP (");
    insert.append("GROUPNAME").append(") VALUES ");
    insert.append("(?)");
    String iStr = insert.toString();
    Log.debug(CLASSNAME, METHOD, iStr);
    try {
      // An exception from update propagates after the finally block closes the handler. A close
      // failure is only logged, so it does not replace the original exception.
      db.update(iStr, new Object[] { group }, true);
    } finally {
      try {
        db.close();
      } catch (CSMDBException csmdbe) {
        // Logged through Log rather than RMLog, unlike the read methods above.
        Log.exception(CLASSNAME, METHOD, csmdbe);
      }
    }
  }
  
  /**
   * Remove a session group from the SESSIONGROUP table in the database
   * 
   * @param group
   *        The group to remove from the table
   * @throws CSMDBException
   */
  public static void removeSessionGroup(String group) throws CSMDBException {
    final String METHOD = "removeSessionGroup";
    
    // Unlike addSessionGroup, there is no guard for a null or empty name; the value is bound as
    // given. Sessions in SESSION1 keep their GROUPNAME, since only the SESSIONGROUP row is
    // deleted.
    DBCmdHandler db = new DBCmdHandler();
    // Build the SQL command
    StringBuffer sb = new StringBuffer();
    sb.append("DELETE FROM REPMGR.SESSIONGROUP ");
    sb.append(" WHERE ").append("GROUPNAME").append(" = ?");
    String iStr = sb.toString();
    Log.debug(CLASSNAME, METHOD, iStr);
    try {
      // Same close-in-finally pattern as addSessionGroup, so the handler is released even when the
      // delete fails.
      db.update(iStr, new Object[] { group }, true);
    } finally {
      try {
        db.close();
      } catch (CSMDBException csmdbe) {
        Log.exception(CLASSNAME, METHOD, csmdbe);
      }
    }
  }
  
  /**
   * Updates the copy rules for a session in the database.
   * 
   * @param sessionName
   *        the session's name
   * @param copyRules
   *        CopyRules
   * @throws CSMDBException
   */
  public void updateSessionCopyRules(String sessionName,
                                     CopyRules copyRules) throws CSMDBException {
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.SESSION1 SET ");
    update.append("COPYRULES").append(" = ? WHERE ");
    update.append("SESSIONNAME").append(" = ?");

    String iStr = update.toString();
    RMLog.log.debug(this, "updateSessionCopyRules", iStr);
    // The copyRules object is bound unconverted, and update also receives an int array holding
    // index 0, the position of copyRules in the parameter array.
    update(iStr,
           new Object[] { copyRules, sessionName },
           new int[] { 0 });
  }

  /**
   * A null state is stored as an empty string. The state is bound first and the session name
   * second, matching the SET and WHERE markers.
   */
  public void updateSessionState(String sessionName,
                                 String state) throws CSMDBException {
    StringBuffer update = new StringBuffer();
    if (state == null) {
      state = "";
    }
    update.append("UPDATE REPMGR.SESSION1 SET ").append("STATE").append(" = ? WHERE ");
    update.append("SESSIONNAME").append(" = ? ");

    String iStr = update.toString();
    RMLog.log.debug(this, "updateSessionState", iStr);
    update(iStr,
           new Object[] { state, sessionName });
  }

  /**
   * The boolean becomes a literal in the text, for example true gives "DIRECTION = 1". Only the
   * two names are bound, in the order session then sequence, which is the reverse of this method's
   * parameter order.
   */
  public void updateSequenceDirection(String seqName,
                                      String sessionName,
                                      boolean direction) throws CSMDBException {
    StringBuffer update = new StringBuffer();
    int directionINT = direction ? 1 : 0;
    update.append("UPDATE REPMGR.SEQUENCE SET ").append("DIRECTION").append(" = ").append(directionINT).append(" WHERE ");
    update.append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ?");

    String iStr = update.toString();
    RMLog.log.debug(this, "updateSequenceDirection", iStr);
    // sessionName must come before seqName here, because the SESSIONNAME marker precedes the
    // SEQUENCENAME marker.
    update(iStr,
           new Object[] { sessionName, seqName });

  }

  /**
   * Same pattern as updateSequenceDirection, writing 1 or 0 into GCMODEONLY and binding session
   * then sequence.
   */
  public void updateSequenceGCOnlyMode(String seqName,
                                       String sessionName,
                                       boolean gcOnlyMode) throws CSMDBException {
    StringBuffer update = new StringBuffer();
    int gcOnlyModeINT = gcOnlyMode ? 1 : 0;
    update.append("UPDATE REPMGR.SEQUENCE SET ").append("GCMODEONLY").append(" = ").append(gcOnlyModeINT).append(" WHERE ");
    update.append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ?");

    String iStr = update.toString();
    RMLog.log.debug(this, "updateSequenceGCOnlyMode", iStr);
    update(iStr,
           new Object[] { sessionName, seqName });

  }

  /**
   * Same pattern for PREVENTFLASH: false gives "PREVENTFLASH = 0", and the sequence is selected by
   * session and sequence name.
   */
  public void updateSequencePreventFlash(String seqName,
                                         String sessionName,
                                         boolean preventflash) throws CSMDBException {
    StringBuffer update = new StringBuffer();
    int preventflashINT = preventflash ? 1 : 0;
    update.append("UPDATE REPMGR.SEQUENCE SET ").append("PREVENTFLASH").append(" = ").append(preventflashINT).append(" WHERE ");
    update.append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ?");

    String iStr = update.toString();
    RMLog.log.debug(this, "updateSequencePreventFlash", iStr);
    update(iStr,
           new Object[] { sessionName, seqName });

  }

  /**
   * Same pattern for GMLEGSUSPENDED. The parameter array again lists sessionName before seqName.
   */
  public void updateSequenceGMLegSuspended(String seqName,
                                           String sessionName,
                                           boolean gmLegSuspended) throws CSMDBException {
    StringBuffer update = new StringBuffer();
    int gmLegSuspendedINT = gmLegSuspended ? 1 : 0;
    update.append("UPDATE REPMGR.SEQUENCE SET ").append("GMLEGSUSPENDED").append(" = ").append(gmLegSuspendedINT).append(" WHERE ");
    update.append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ?");

    String iStr = update.toString();
    RMLog.log.debug(this, "updateSequenceGMLegSuspended", iStr);
    update(iStr,
           new Object[] { sessionName, seqName });

  }

  /**
   * A fixed statement with three markers, bound in the order state value, session name, sequence
   * name.
   */
  private final String UPDATE_IOSSTATE_SQL = "UPDATE REPMGR.SEQUENCE SET IOSSTATE = ? WHERE SESSIONNAME = ? AND SEQUENCENAME = ? ";

  /**
   * The parameters arrive as session then sequence, matching the bind order. The state is passed
   * with no null handling and no logging.
   */
  public void updateIOSLoadState(String sessionName,
                                 String seqName,
                                 String iosState) throws CSMDBException {

    // Any exception from update reaches the caller unchanged.
    update(UPDATE_IOSSTATE_SQL,
           new Object[] { iosState, sessionName, seqName });

  }
  
  /**
   * Same shape as UPDATE_IOSSTATE_SQL, but writes COPYTYPE.
   */
  private final String UPDATE_COPYTYPE_SQL = "UPDATE REPMGR.SEQUENCE SET COPYTYPE = ? WHERE SESSIONNAME = ? AND SEQUENCENAME = ? ";

  public void updateCopyType(String sessionName,
                             String seqName,
                             String copyType) throws CSMDBException {

    // As with updateIOSLoadState, a null copy type is passed to update unchanged.
    update(UPDATE_COPYTYPE_SQL,
           new Object[] { copyType, sessionName, seqName });

  }

  private final String UPDATE_CGNAME_SQL = "UPDATE REPMGR.SEQUENCE SET USERDEFINEDCGNAME = ? WHERE SESSIONNAME = ? AND SEQUENCENAME = ? ";
  public static final int IN_STATEMENT_QUERY_SIZE = 100;

  /**
   * The statement is built per call rather than taken from a constant, so a null name can become a
   * literal NULL, as in updateDriverCGName.
   */
  public void updateUserDefinedCGName(String sessionName,
                                      String seqName,
                                      String cgName) throws CSMDBException {

    // Build the SQL statement
    StringBuilder update = new StringBuilder();
    update.append("UPDATE REPMGR.SEQUENCE ");
    update.append("SET ").append("USERDEFINEDCGNAME").append(" = ");

    Object[] params;
    // If the name is null, then set it to NULL
    if (cgName == null) {

      update.append("NULL");
      // For a null name only the two WHERE values are bound; for example, ("S1", "H1", null) binds
      // ["S1", "H1"].
      params = new Object[] { sessionName, seqName };

    } else {

      // If the name is not null, then bind it as a parameter
      update.append("?");
      params = new Object[] { cgName, sessionName, seqName };

    }

    update.append(" ");
    update.append("WHERE ");
    update.append("SESSIONNAME").append(" = ?");
    update.append(" AND ").append("SEQUENCENAME").append(" = ? ");

    // Execute the SQL statement
    String iStr = update.toString();
    // Logged with the literal class name as source, not the instance, although this is an instance
    // method.
    RMLog.log.debug("SessionDBCmdHandler", "updateUserDefinedCGName", iStr);
    update(iStr,
           params);

  }

  /**
   * A null role clears PRODUCTIONROLE with a literal NULL instead of storing an empty string as
   * updateSessionState does.
   */
  public void updateSessionProductionRole(String sessionName,
                                          String role) throws CSMDBException {
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.SESSION1 SET ").append("PRODUCTIONROLE").append(" = ");
    Object[] params;
    if (role != null) {
      update.append("?");
      params = new Object[] { role, sessionName };
    } else {
      update.append("NULL");
      // With NULL in the text, only one marker remains, so params holds just the session name.
      params = new Object[] { sessionName };
    }

    update.append(" WHERE ");
    update.append("SESSIONNAME").append(" = ? ");

    String iStr = update.toString();
    RMLog.log.debug(this, "updateSessionProductionRole", iStr);
    update(iStr,
           params);
  }

  /**
   * The pair row is keyed by source ID, target ID and session name, all read from the PairLocal. A
   * null pending state is stored as an empty string.
   */
  public void updatePairPendingState(PairLocal pair) throws CSMDBException {
    StringBuffer update = new StringBuffer();
    String pendingState = pair.getPendingState();
    if (pendingState == null) {
      pendingState = "";
    }
    update.append("UPDATE REPMGR.PAIR SET ").append("PENDINGSTATE").append(" = ? WHERE ");
    update.append("SOURCEID").append(" = ?");
    update.append(" AND ").append("TARGETID").append(" = ?");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");

    String iStr = update.toString();
    RMLog.log.debug(this, "updatePairPendingState", iStr);
    update(iStr,
           new Object[] { pendingState, pair.getSourceID(), pair.getTargetID(), pair.getSessionName() });

  }

  /**
   * The pair's last result supplies all four columns. The result type is inlined as an integer,
   * for example 2 gives "LASTRESULTTYPE = 2". The message key, the inserts array and the time are
   * bound as parameters.
   */
  public void updatePairLastResult(PairLocal pair) throws CSMDBException {
    CmdResult cr = pair.getLastResult();
    String msgKey = cr.getMsgKey();
    String[] inserts = cr.getInserts();
    int msgType = cr.getResultType();

    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ").append("LASTRESULTTYPE").append(" = ").append(msgType).append(", ").append("LASTRESULTMSGKEY").append(" = ?, ").append("LASTRESULTINSERTS").append(" = ?, ").append("LASTRESULTTIME").append(" = ? WHERE ");
    update.append("SOURCEID").append(" = ?");
    update.append(" AND ").append("TARGETID").append(" = ?");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");

    String iStr = update.toString();
    RMLog.log.debug(this, "updatePairLastResult", iStr);

    // Converts the result's base date to a java.sql.Timestamp holding the same millisecond value,
    // for the LASTRESULTTIME marker.
    Timestamp sqlTimestamp = new Timestamp(cr.getBaseDate().getTime());

    // Bind order follows the markers: key, inserts, time, then the three pair keys.
    update(iStr,
           new Object[] { msgKey, inserts, sqlTimestamp, pair.getSourceID(), pair.getTargetID(), pair.getSessionName() });

  }

  /**
   * Updates the last results of all pairs in a consistency group
   * 
   * @param driverName
   *        name of the driver
   * @param sessionName
   *        the name of the session
   * @param cr
   *        CmdResult that describes the result for all pairs in a consistency group
   * @param sequenceName
   *        the name of the sequence
   * @throws CSMDBException
   */

  public void updatePairLastResults(String driverName,
                                    String sessionName,
                                    CmdResult cr,
                                    String sequenceName) throws CSMDBException {
    // Writes one result to every pair of the driver and sequence in the session, but only to pairs
    // flagged ISINHWCONSISTENCYGROUP = 1. The driver's other pairs keep their previous result.
    String msgKey = cr.getMsgKey();
    String[] inserts = cr.getInserts();
    int msgType = cr.getResultType();

    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ").append("LASTRESULTTYPE").append(" = ").append(msgType).append(", ").append("LASTRESULTMSGKEY").append(" = ?, ").append("LASTRESULTINSERTS").append(" = ?, ").append("LASTRESULTTIME").append(" = ? WHERE ");
    update.append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("DRIVERID").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ? ");
    // This literal filter is the only difference from updatePairLastResultsByDriver.
    update.append(" AND ").append("ISINHWCONSISTENCYGROUP").append(" = 1");

    String iStr = update.toString();
    // Logged under the tag "updatePairLastResult", shared with the single-pair and by-driver
    // methods.
    RMLog.log.debug(this, "updatePairLastResult", iStr);

    Timestamp sqlTimestamp = new Timestamp(cr.getBaseDate().getTime());

    update(iStr,
           new Object[] { msgKey, inserts, sqlTimestamp, sessionName, driverName, sequenceName });

  }

  /**
   * Updates the last results of all pairs for a given driver
   * 
   * @param driverName
   *        name of the driver
   * @param sessionName
   *        the name of the session
   * @param cr
   *        CmdResult that describes the result for all pairs of the driver
   * @param sequenceName
   *        the name of the sequence
   * @throws CSMDBException
   */

  public void updatePairLastResultsByDriver(String driverName,
                                            String sessionName,
                                            CmdResult cr,
                                            String sequenceName) throws CSMDBException {
    // Same statement as updatePairLastResults without the consistency group filter, so every pair
    // of the driver and sequence gets this result.
    String msgKey = cr.getMsgKey();
    String[] inserts = cr.getInserts();
    int msgType = cr.getResultType();

    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ").append("LASTRESULTTYPE").append(" = ").append(msgType).append(", ").append("LASTRESULTMSGKEY").append(" = ?, ").append("LASTRESULTINSERTS").append(" = ?, ").append("LASTRESULTTIME").append(" = ? WHERE ");
    update.append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("DRIVERID").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ? ");

    String iStr = update.toString();
    RMLog.log.debug(this, "updatePairLastResult", iStr);

    Timestamp sqlTimestamp = new Timestamp(cr.getBaseDate().getTime());

    // The driver name is bound to the DRIVERID marker, between the session name and the sequence
    // name.
    update(iStr,
           new Object[] { msgKey, inserts, sqlTimestamp, sessionName, driverName, sequenceName });

  }

  /**
   * The four flags become 1 or 0 literals in the text. Only the state, the timestamp string and
   * the three pair keys are bound, in that order. For example, isNew true and isInCG false give
   * "ISNEW = 1" and "ISINHWCONSISTENCYGROUP = 0".
   */
  public void updatePairInformation(PairLocal pair,
                                    String state,
                                    boolean isNew,
                                    String timestamp,
                                    boolean isConsistent,
                                    boolean isShadowing,
                                    boolean isInCG) throws CSMDBException {

    int isNewINT = isNew ? 1 : 0;
    int isConsistentINT = isConsistent ? 1 : 0;
    int isShadowingINT = isShadowing ? 1 : 0;
    int isInCGINT = isInCG ? 1 : 0;

    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    update.append("STATE1").append(" = ?, ");
    update.append("ISNEW").append(" = ").append(isNewINT).append(", ");
    // The timestamp is bound as the String the caller passes; this method does not convert it.
    update.append("TIMESTAMP1").append(" = ?, ");
    update.append("ISCONSISTENT").append(" = ").append(isConsistentINT).append(", ");
    update.append("ISSHADOWING").append(" = ").append(isShadowingINT).append(", ");
    update.append("ISINHWCONSISTENCYGROUP").append(" = ").append(isInCGINT);
    update.append(" WHERE ");
    update.append("SOURCEID").append(" = ?");
    update.append(" AND ").append("TARGETID").append(" = ?");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");

    String iStr = update.toString();
    // The update runs while the log message is built, because Java evaluates arguments before
    // calling debug. The row is therefore updated whether or not debug logging is enabled. Moving
    // this call behind a logging check would skip the update.
    RMLog.log.debug(this, "updatePairInformation1", "Number of rows updated = " + update(iStr,
                                                                                         new Object[] { state, timestamp, pair.getSourceID(), pair.getTargetID(), pair.getSessionName() })
                                                   + "; SQL=" + iStr);


  }

}
