/*
 * Rewrites rows of the REPMGR.PAIR table, where each row describes one copy pair in a session. The
 * columns written are state, pending state, timestamp, shadowing, consistency, consistency-group
 * membership and the last command result. Every method follows one pattern: it builds an UPDATE
 * statement in a StringBuffer, puts some values straight into the text (quoted literals with each
 * single quote doubled, or 0/1 integers) and leaves ? markers for the rest. It then passes the
 * text and an Object array to the inherited update call and, in most methods, logs the returned
 * row count at debug level. Rows are picked either by driver, session and sequence, or by source,
 * target and session taken from a PairLocal. The methods share no state, so they can be called in
 * any order.
 */
package com.ibm.csm.server.db;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.RMLog;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Holds no fields; each method is one independent UPDATE whose only inputs are its arguments.
 */
public class SessionDBCmdHandler extends DBCmdHandler
{

  /**
   * Sets state, timestamp and shadowing flag on every pair row that matches driver, session and
   * sequence, and sets the four last-result columns too when lastResult is not null. The Object
   * array must list values in the order the ? markers appear: with a result that is inserts, time,
   * driver, session, sequence; without one it is only driver, session, sequence. Nothing is
   * returned and the row count goes only to the debug log, so zero matching rows passes without
   * notice.
   */
  public void updatePairInfoByDriver(
                         String sessionName,
                         String driverName,
                         String state,
                         String timestamp,
                         boolean isShadowing,
                         CmdResult lastResult,
                         String sequenceName)
  throws CSMDBException
  {

    // A null lastResult switches off both the extra SET columns and the two extra leading values
    // in the parameter array; the two checks must stay in step or the markers and values will not
    // line up.
    boolean updateLastResult = false;
    if (lastResult != null)
      updateLastResult = true;

    // Flags are stored as integers, true as 1 and false as 0, and are written directly into the
    // SQL text.
    int isShadowingINT = isShadowing ? 1 : 0;

    // create sql to update the database
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    // String.valueOf turns a null state into the text null, which is then stored; replacing each '
    // with '' keeps a value such as O'Neil inside the quoted literal as O''Neil.
    update.append("STATE1").append(" = '").append(String.valueOf(state).replace("'", "''")).append("', ");
    update.append("TIMESTAMP1").append(" = '").append(String.valueOf(timestamp).replace("'", "''")).append("', ");
    update.append("ISSHADOWING").append(" = ").append(isShadowingINT);

    // The leading comma here continues the SET list after ISSHADOWING, which was appended without
    // a trailing comma.
    if (updateLastResult)
    {
      update.append(", ").append("LASTRESULTTYPE").append(" = ").append(lastResult.getResultType()).append(", ");
      update.append("LASTRESULTMSGKEY").append(" = '").append(String.valueOf(lastResult.getMsgKey()).replace("'", "''")).append("', ");
      // Inserts and time go through ? markers rather than the text because they are an array
      // object and a Timestamp. These two markers come before the WHERE markers, so they take the
      // first two places in the value array.
      update.append("LASTRESULTINSERTS").append(" = ? ").append(", ");
      update.append("LASTRESULTTIME").append(" = ? ");
    }

    update.append(" WHERE ");
    update.append("DRIVERID").append(" = ? ");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ? ");

    String sqlText = update.toString();
    int numUpdated = 0;
    // The time is copied into a java.sql.Timestamp from the base date's milliseconds, so
    // getBaseDate must not be null whenever a result is given.
    if (updateLastResult)
    {
      // update including the last result
      numUpdated = update(
                          sqlText,
                          new Object[]
                          {lastResult.getInserts(),
                           new Timestamp(lastResult.getBaseDate().getTime()),
                           driverName,
                           sessionName,
                           sequenceName });

    }
    else
    {
      // update without the last result
      numUpdated = update(
                          sqlText,
                          new Object[]
                          {driverName,
                           sessionName,
                           sequenceName });

    }

    RMLog.log.debug(this, "updatePairInfoByDriver", "Number of rows updated = " + numUpdated + "; SQL=" + sqlText);
  }

  /**
   * Same as the earlier overload but also writes ISCONSISTENT; the value array is unchanged
   * because the new flag goes into the text, not behind a marker.
   */
  public void updatePairInfoByDriver(
                         String sessionName,
                         String driverName,
                         String state,
                         String timestamp,
                         boolean isShadowing,
                         boolean isConsistent,
                         CmdResult lastResult,
                         String sequenceName)
  throws CSMDBException
  {

    boolean updateLastResult = false;
    if (lastResult != null)
      updateLastResult = true;

    int isShadowingINT = isShadowing ? 1 : 0;
    int isConsistentINT = isConsistent ? 1 : 0;

    // create sql to update the database
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    update.append("STATE1").append(" = '").append(String.valueOf(state).replace("'", "''")).append("', ");
    update.append("TIMESTAMP1").append(" = '").append(String.valueOf(timestamp).replace("'", "''")).append("', ");
    update.append("ISSHADOWING").append(" = ").append(isShadowingINT).append(", ");
    // No trailing comma here; the optional last-result block supplies its own leading comma.
    update.append("ISCONSISTENT").append(" = ").append(isConsistentINT);

    if (updateLastResult)
    {
      update.append(", ").append("LASTRESULTTYPE").append(" = ").append(lastResult.getResultType()).append(", ");
      update.append("LASTRESULTMSGKEY").append(" = '").append(String.valueOf(lastResult.getMsgKey()).replace("'", "''")).append("', ");
      update.append("LASTRESULTINSERTS").append(" = ? ").append(", ");
      update.append("LASTRESULTTIME").append(" = ? ");
    }

    update.append(" WHERE ");
    update.append("DRIVERID").append(" = ? ");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ? ");

    String sqlText = update.toString();
    int numUpdated = 0;
    if (updateLastResult)
    {
      // update including the last result
      numUpdated = update(
                          sqlText,
                          new Object[]
                          {lastResult.getInserts(),
                           new Timestamp(lastResult.getBaseDate().getTime()),
                           driverName,
                           sessionName,
                           sequenceName });

    }
    else
    {
      // update without the last result
      numUpdated = update(
                          sqlText,
                          new Object[]
                          {driverName,
                           sessionName,
                           sequenceName });

    }

    RMLog.log.debug(this, "updatePairInfoByDriver", "Number of rows updated = " + numUpdated + "; SQL=" + sqlText);
  }

  /**
   * The most flexible form: STATE1 is always written, while pendingState, timestamp, isShadowing,
   * isConsistent and direction are each written only when given. For example, pendingState null,
   * timestamp "T", isShadowing -1, isConsistent 1 and direction -1 give SET STATE1 = 'S',
   * TIMESTAMP1 = 'T', ISCONSISTENT = 1 followed by the WHERE clause. Because the optional columns
   * are all literals, the value array has the same shape as in the other overloads.
   */
  public void updatePairInfoByDriver(
                         String sessionName,
                         String driverName,
                         String sequenceName,
                         String state,
                         String pendingState,
                         int direction,
                         String timestamp,
                         int isShadowing,
                         int isConsistent,
                         CmdResult lastResult)
  throws CSMDBException
  {

            // Builds an entry trace of every argument, separated by spaces and bars; a null
            // lastResult contributes an empty message key.
            StringBuffer buf = new StringBuffer(sessionName).append(" ")
                .append(driverName).append(" ")
                .append(sequenceName).append(" ")
                .append(state).append("|")
                .append(pendingState).append("|dir:")
                .append(direction).append("|")
                .append(timestamp).append("|shadow:")
                .append(isShadowing).append("|consistent:")
                .append(isConsistent).append("|msg:")
                .append(lastResult != null ? lastResult.getMsgKey() : "");
            RMLog.log.entry(this, "updatePairInfoByDriver", buf.toString());

    boolean updateLastResult = false;
    if (lastResult != null)
      updateLastResult = true;

    // create sql to update the database
    // A null string or a value of -1 leaves the matching field unchanged.
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    // STATE1 comes first and is always written, so every later optional column can start with ", "
    // and the SET list is never empty.
    update.append("STATE1").append(" = '").append(String.valueOf(state).replace("'", "''")).append("'");
    if (pendingState != null)
      update.append(", ").append("PENDINGSTATE").append(" = '").append(pendingState.replace("'", "''")).append("'");
    if (timestamp != null)
      update.append(", ").append("TIMESTAMP1").append(" = '").append(timestamp.replace("'", "''")).append("'");
    // -1 means leave unchanged, so 0 and 1 are written but -1 never reaches the table for these
    // three integer columns.
    if (isShadowing != -1)
      update.append(", ").append("ISSHADOWING").append(" = ").append(isShadowing);
    if (isConsistent != -1)
      update.append(", ").append("ISCONSISTENT").append(" = ").append(isConsistent);
    if (direction != -1)
      update.append(", ").append("DIRECTION").append(" = ").append(direction);


    if (updateLastResult)
    {
      update.append(", ").append("LASTRESULTTYPE").append(" = ").append(lastResult.getResultType()).append(", ");
      update.append("LASTRESULTMSGKEY").append(" = '").append(String.valueOf(lastResult.getMsgKey()).replace("'", "''")).append("', ");
      update.append("LASTRESULTINSERTS").append(" = ? ").append(", ");
      update.append("LASTRESULTTIME").append(" = ? ");
    }

    update.append(" WHERE ");
    update.append("DRIVERID").append(" = ? ");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ? ");

    String sqlText = update.toString();
    int numUpdated = 0;
    if (updateLastResult)
    {
      // update including the last result
      numUpdated = update(
                          sqlText,
                          new Object[]
                          {lastResult.getInserts(),
                           new Timestamp(lastResult.getBaseDate().getTime()),
                           driverName,
                           sessionName,
                           sequenceName });

    }
    else
    {
      // update without the last result
      numUpdated = update(
                          sqlText,
                          new Object[]
                          {driverName,
                           sessionName,
                           sequenceName });

    }

    RMLog.log.debug(this, "updatePairInfoByDriver", "Number of rows updated = " + numUpdated + "; SQL=" + sqlText);
  }

  /**
   * Sets state, the consistency-group flag and optionally the last result, but only on rows whose
   * ISINHWCONSISTENCYGROUP currently equals updateIfInCG. For example, isInCG false with
   * updateIfInCG true changes only rows now at 1, setting their flag to 0; rows already at 0 are
   * left alone.
   */
  public void updatePairInfoByDriverIfInCG(
                         String sessionName,
                         String driverName,
                         String state,
                         boolean isInCG,
                         boolean updateIfInCG,
                         CmdResult lastResult,
                         String sequenceName)
  throws CSMDBException
  {

    boolean updateLastResult = false;
    if (lastResult != null)
      updateLastResult = true;

    // Used only in the WHERE clause, as the current-value filter; isInCGINT below is the new
    // value.
    int isForAllInCG = updateIfInCG ? 1 : 0;
    int isInCGINT = isInCG ? 1 : 0;

    // create sql to update the database
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    update.append("STATE1").append(" = '").append(String.valueOf(state).replace("'", "''")).append("', ");
    update.append("ISINHWCONSISTENCYGROUP").append(" = ").append(isInCGINT).append(" ");

    if (updateLastResult)
    {
      update.append(", ").append("LASTRESULTTYPE").append(" = ").append(lastResult.getResultType()).append(", ");
      update.append("LASTRESULTMSGKEY").append(" = '").append(String.valueOf(lastResult.getMsgKey()).replace("'", "''")).append("', ");
      update.append("LASTRESULTINSERTS").append(" = ? ").append(", ");
      update.append("LASTRESULTTIME").append(" = ? ");
    }

    update.append(" WHERE ");
    update.append("DRIVERID").append(" = ? ");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ? ");
    // The filter is written as a literal, so it adds no marker and the value arrays below match
    // those of updatePairInfoByDriver.
    update.append(" AND ").append("ISINHWCONSISTENCYGROUP").append(" = ").append(isForAllInCG);

    String sqlText = update.toString();
    int numUpdated = 0;

    if (updateLastResult)
    {
      // update including the last result
      numUpdated = update(
                          sqlText,
                          new Object[]
                          {lastResult.getInserts(),
                           new Timestamp(lastResult.getBaseDate().getTime()),
                           driverName,
                           sessionName,
                           sequenceName });

    }
    else
    {
      // update without the last result
      numUpdated = update(
                          sqlText,
                          new Object[]
                          {driverName,
                           sessionName,
                           sequenceName });

    }

    RMLog.log.debug(this, "updatePairInfoByDriverIfInCG", "Number of rows updated = " + numUpdated + "; SQL=" + sqlText);
  }

  /**
   * Conditional state change: rows for the driver, session and sequence move to newstate and take
   * the new flags only when their STATE1 still equals instate. A row already moved elsewhere is
   * skipped and does not count toward numUpdated. All six columns are always written; there is no
   * leave-unchanged option here.
   */
  public void updatePairInState(
                         String sessionName,
                         String driverName,
                         String instate,
                         String newstate,
                         boolean isNew,
                         String timestamp,
                         boolean isConsistent,
                         boolean isShadowing,
                         boolean isInCG,
                         CmdResult lastResult,
                         String sequenceName)
  throws CSMDBException
  {

    boolean updateLastResult = false;
    if (lastResult != null)
      updateLastResult = true;

    int isNewINT = isNew ? 1 : 0;
    int isConsistentINT = isConsistent ? 1 : 0;
    int isShadowingINT = isShadowing ? 1 : 0;
    int isInCGINT = isInCG ? 1 : 0;

    // create sql to update the database
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    update.append("STATE1").append(" = '").append(String.valueOf(newstate).replace("'", "''")).append("', ");
    update.append("ISNEW").append(" = ").append(isNewINT).append(", ");
    update.append("TIMESTAMP1").append(" = '").append(String.valueOf(timestamp).replace("'", "''")).append("', ");
    update.append("ISCONSISTENT").append(" = ").append(isConsistentINT).append(", ");
    update.append("ISSHADOWING").append(" = ").append(isShadowingINT).append(", ");
    update.append("ISINHWCONSISTENCYGROUP").append(" = ").append(isInCGINT);

    if (updateLastResult)
    {
      update.append(", ").append("LASTRESULTTYPE").append(" = ").append(lastResult.getResultType()).append(", ");
      update.append("LASTRESULTMSGKEY").append(" = '").append(String.valueOf(lastResult.getMsgKey()).replace("'", "''")).append("', ");
      update.append("LASTRESULTINSERTS").append(" = ? ").append(", ");
      update.append("LASTRESULTTIME").append(" = ? ");
    }

    update.append(" WHERE ");
    // Unlike the other driver-based methods, the driver name goes into the text as a literal, so
    // it has no marker and is absent from both value arrays below.
    update.append("DRIVERID").append(" = '").append(String.valueOf(driverName).replace("'", "''")).append("'");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ? ");
    // STATE1 appears twice: SET assigns newstate, while this test compares against instate, the
    // value before the change.
    update.append(" AND ").append("STATE1").append(" = '").append(String.valueOf(instate).replace("'", "''")).append("'");

    String sqlText = update.toString();
    int numUpdated = 0;
    // Value order is inserts, time, session, sequence with a result, and session, sequence without
    // one; adding a driver marker would require putting driverName before sessionName in both
    // arrays.
    if (updateLastResult)
    {
      // update including the last result
      numUpdated = update(
                          sqlText,
                          new Object[]
                          {lastResult.getInserts(),
                           new Timestamp(lastResult.getBaseDate().getTime()),
                           sessionName,
                           sequenceName });

    }
    else
    {
      // update without the last result
      numUpdated = update(
                          sqlText,
                          new Object[]
                          {sessionName,
                           sequenceName });

    }

    RMLog.log.debug(this, "updatePairInState", "Number of rows updated = " + numUpdated + "; SQL=" + sqlText);
  }

  /**
   * Sets the consistency-group flag on the pair named by the PairLocal's source ID, target ID and
   * session name. The sequence is not part of the key, so rows match whatever their sequence.
   */
  public void updatePairIsInCG(
                         PairLocal pair,
                         boolean isInCG)
  throws CSMDBException
  {
    int isInCGINT = isInCG ? 1 : 0;

    // create sql to update the database
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    update.append("ISINHWCONSISTENCYGROUP").append(" = ").append(isInCGINT);

    update.append(" WHERE ");
    // Source and target IDs are literals, leaving the session name as the only marker and the only
    // array value.
    update.append("SOURCEID").append(" = '").append(String.valueOf(pair.getSourceID()).replace("'", "''")).append("'");
    update.append(" AND ").append("TARGETID").append(" = '").append(String.valueOf(pair.getTargetID()).replace("'", "''")).append("'");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");

    String sqlText = update.toString();

    // update the field
    int numUpdated = update(
          sqlText,
          new Object[]
          { pair.getSessionName() });


    RMLog.log.debug(this, "updatePairIsInCG", "Number of rows updated = " + numUpdated + "; SQL=" + sqlText);
  }

  /**
   * Writes the new, consistent and consistency-group flags together for the pair identified by
   * source, target and session; all three are always overwritten.
   */
  public void updatePairConsistency(
                         PairLocal pair,
                         boolean isNew,
                         boolean isConsistent,
                         boolean isInCG)
  throws CSMDBException
  {
    int isNewINT = isNew ? 1 : 0;
    int isConINT = isConsistent ? 1 : 0;
    int isInCGINT = isInCG ? 1 : 0;

    // create sql to update the database
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    update.append("ISNEW").append(" = ").append(isNewINT);
    update.append(", ").append("ISCONSISTENT").append(" = ").append(isConINT);
    update.append(", ").append("ISINHWCONSISTENCYGROUP").append(" = ").append(isInCGINT);

    update.append(" WHERE ");
    update.append("SOURCEID").append(" = '").append(String.valueOf(pair.getSourceID()).replace("'", "''")).append("'");
    update.append(" AND ").append("TARGETID").append(" = '").append(String.valueOf(pair.getTargetID()).replace("'", "''")).append("'");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");

    String sqlText = update.toString();

    // update the field
    int numUpdated = update(
          sqlText,
          new Object[]
          { pair.getSessionName() });


    RMLog.log.debug(this, "updatePairIsInCG", "Number of rows updated = " + numUpdated + "; SQL=" + sqlText);
  }

  /**
   * Writes the same three flags as the PairLocal form but keys on source ID, driver, session and
   * sequence, so every row with that source under the driver is updated whatever its target.
   */
  public void updatePairConsistency(
                         String sourceID,
                         String driverName,
                         String sessionName,
                         boolean isNew,
                         boolean isConsistent,
                         boolean isInCG,
                         String sequenceName)
  throws CSMDBException
  {
    int isNewINT = isNew ? 1 : 0;
    int isConINT = isConsistent ? 1 : 0;
    int isInCGINT = isInCG ? 1 : 0;

    // create sql to update the database
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    update.append("ISNEW").append(" = ").append(isNewINT);
    update.append(", ").append("ISCONSISTENT").append(" = ").append(isConINT);
    update.append(", ").append("ISINHWCONSISTENCYGROUP").append(" = ").append(isInCGINT);

    update.append(" WHERE ");
    // The source ID is inlined, so the three array values answer the DRIVERID, SESSIONNAME and
    // SEQUENCENAME markers in that order.
    update.append("SOURCEID").append(" = '").append(String.valueOf(sourceID).replace("'", "''")).append("'");
    update.append(" AND ").append("DRIVERID").append(" = ? ");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ? ");

    String sqlText = update.toString();

    // update the field
    int numUpdated = update(
          sqlText,
          new Object[]
          { driverName, sessionName, sequenceName });


    RMLog.log.debug(this, "updatePairIsInCG", "Number of rows updated = " + numUpdated + "; SQL=" + sqlText);
  }

  /**
   * Update the ISINHWCONSISTENCYGROUP for all pairs for this driver, session and sequence.
   * @param sessionName
   * @param driverName
   * @param sequenceName
   * @param isInCG
   * @throws CSMDBException
   */
  public void updateAllPairsInCGByDriver(
                         String sessionName,
                         String driverName,
                         String sequenceName,
                         boolean isInCG)
  throws CSMDBException
  {
    // Converted to 0/1 and written into the SET text; unlike setAllPairsIsInCG, there is no filter
    // on the current flag value.
    int isInCGINT = isInCG ? 1 : 0;

    // create sql to update the database
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    update.append("ISINHWCONSISTENCYGROUP").append(" = ").append(isInCGINT);

    update.append(" WHERE ");
    // The driver is inlined, so only session and sequence are passed as values.
    update.append("DRIVERID").append(" = '").append(String.valueOf(driverName).replace("'", "''")).append("'");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ? ");

    String sqlText = update.toString();

    // update the field
    int numUpdated = update(sqlText, new Object[] { sessionName, sequenceName });

    RMLog.log.debug(this, "updatePairIsInCG", "Number of rows updated = " + numUpdated + "; SQL=" + sqlText);
  }

  // Update all pairs that have IsInHWConsistencyGroup=0 for this driver and session to 1.
  public void setAllPairsIsInCG (String session, String driverName)
      throws CSMDBException
  {
    // Touches every sequence of the driver and session because no SEQUENCENAME test is added. Rows
    // already at 1 are excluded by the final condition, so repeating the call changes nothing.
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    update.append("ISINHWCONSISTENCYGROUP").append(" = 1 ");

    update.append(" WHERE ");
    update.append("DRIVERID").append(" = ? ");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("ISINHWCONSISTENCYGROUP").append(" = 0");

    String sqlText = update.toString();
    RMLog.log.debug(this, "updateAllPairsIsInCG", sqlText);
    // The value order, driver then session, follows the two markers; the row count is discarded,
    // and only the SQL text is logged, before execution.
    update(sqlText, new Object[] { driverName, session });
  }

  /**
   * Sets one state on all pairs of the driver, session and sequence whose consistency-group flag
   * equals allInCG; allInCG only selects rows and does not change the flag.
   */
  public void updatePairStatesInDriver(
                         String sessionName,
                         String driverName,
                         String state,
                         boolean allInCG,
                         String sequenceName)
  throws CSMDBException
  {
    int allInCGInt = allInCG ? 1 : 0;
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    update.append("STATE1").append(" = '").append(String.valueOf(state).replace("'", "''")).append("'");

    update.append(" WHERE ");
    update.append("DRIVERID").append(" = ? ");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ? ");
    update.append(" AND ").append("ISINHWCONSISTENCYGROUP").append(" = ").append(allInCGInt);

    String sqlText = update.toString();

    RMLog.log.debug(this, "updatePairStatesInCGByDriver", sqlText);

    update(sqlText, new Object[] { driverName, sessionName, sequenceName });
  }

  /**
   * Writes only STATE1 for the pair keyed by source, target and session; other columns, including
   * timestamp and pending state, keep their values.
   */
  public void updatePairState(PairLocal pair, String state)
  throws CSMDBException
  {
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    update.append("STATE1").append(" = '").append(String.valueOf(state).replace("'", "''")).append("'");

    update.append(" WHERE ");
    update.append("SOURCEID").append(" = '").append(String.valueOf(pair.getSourceID()).replace("'", "''")).append("'");
    update.append(" AND ").append("TARGETID").append(" = '").append(String.valueOf(pair.getTargetID()).replace("'", "''")).append("'");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");

    String sqlText = update.toString();

    RMLog.log.debug(this, "updatePairState", sqlText);

    update(sqlText, new Object[] { pair.getSessionName() });
  }

  /**
   * Uses the same key as updatePairState but also writes ISCONSISTENT as 0 or 1 in the same
   * statement, so both columns change together.
   */
  public void updatePairStateAndConsistency(PairLocal pair, String state, boolean isConsistent)
  throws CSMDBException
  {
    int isConsistentInt = isConsistent ? 1 : 0;

    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    update.append("STATE1").append(" = '").append(String.valueOf(state).replace("'", "''")).append("'");
    update.append(", ").append("ISCONSISTENT").append(" = ").append(isConsistentInt);

    update.append(" WHERE ");
    update.append("SOURCEID").append(" = '").append(String.valueOf(pair.getSourceID()).replace("'", "''")).append("'");
    update.append(" AND ").append("TARGETID").append(" = '").append(String.valueOf(pair.getTargetID()).replace("'", "''")).append("'");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");

    String sqlText = update.toString();

    RMLog.log.debug(this, "updatePairStateAndConsistency", sqlText);

    update(sqlText, new Object[] { pair.getSessionName() });
  }

  /**
   * Changes only ISSHADOWING, for every pair of the driver, session and sequence.
   */
  public void updatePairIsShadowingByDriver(
                         String sessionName,
                         String driverName,
                         boolean isShadowing,
                         String sequenceName)
  throws CSMDBException
  {

    int isShadowingINT = isShadowing ? 1 : 0;

    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    update.append("ISSHADOWING").append(" = ").append(isShadowingINT);

    update.append(" WHERE ");
    update.append("DRIVERID").append(" = ? ");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ? ");

    String sqlText = update.toString();

    // update the field
    int numUpdated = update(sqlText, new Object[] { driverName, sessionName, sequenceName });

    RMLog.log.debug(this, "updatePairIsShadowingByDriver", "Number of pairs updated " + numUpdated + "; SQL=" + sqlText);

  }

  /**
   * Writes the pending state on every matching pair except those whose STATE1 equals the fixed
   * literal Defined; the state column itself is not changed.
   */
  public void updatePairPendStateByDriverPairNotDefined(
                         String sessionName,
                         String driverName,
                         String pendState,
                         String sequenceName)
  throws CSMDBException
  {

    // set pending state on all pairs except for Defined pairs
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    update.append("PENDINGSTATE").append(" = '").append(String.valueOf(pendState).replace("'", "''")).append("'");

    // only update pairs for this session, driver and sequence and not in the Defined state
    update.append(" WHERE ");
    update.append("DRIVERID").append(" = ? ");
    update.append(" AND ").append("SESSIONNAME").append(" = ?");
    update.append(" AND ").append("SEQUENCENAME").append(" = ?");
    update.append(" AND ").append("STATE1").append(" != '").append("Defined").append("'");

    String sqlText = update.toString();

    // update the field
    int numUpdated = update(sqlText, new Object[] { driverName, sessionName, sequenceName });

    RMLog.log.debug(this, "updatePairPendStateByDriverPairNotDefined", "Number of pairs updated " + numUpdated + "; SQL=" + sqlText);

  }

  /**
   * Records the outcome of a command on all pairs of the driver, session and sequence that are not
   * Suspended. It writes the timestamp text, message key, result time, result type, inserts, state
   * and pending state, and always resets ISSHADOWING to 0. The timestamp argument is used twice,
   * as formatted text and as a Timestamp, so it must not be null.
   */
  public void updateAllPairsInDriverAfterCmd(
                         String sessionName,
                         String driverName,
                         String pairState,
                         String pendingState,
                         String msgID,
                         String[] msgInserts,
                         Date timestamp,
                         String sequenceName
                         )
  throws CSMDBException
  {

     // update the pairs of the session, driver and sequence that are not in the Suspended state

    int msgType = CmdResult.parseResultType(msgID);

    // The formatted text goes into TIMESTAMP1 as a quoted literal, while the same Date is also
    // bound to LASTRESULTTIME as a Timestamp.
    String csmTimeString = RMUtil.getFormattedDate(timestamp);

    // build the update
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    update.append("TIMESTAMP1").append(" = '").append(String.valueOf(csmTimeString).replace("'", "''")).append("', ");
    update.append("LASTRESULTMSGKEY").append(" = '").append(String.valueOf(msgID).replace("'", "''")).append("', ");
    update.append("LASTRESULTTIME").append(" = ?, ");
    update.append("LASTRESULTTYPE").append(" = ").append(msgType).append(", ");
    update.append("LASTRESULTINSERTS").append(" = ?, ");
    // Unlike the other methods, which inline the state, pairState and pendingState are bound
    // through markers here, so they are passed as given without quote doubling.
    update.append("STATE1").append(" = ?, ");
    update.append("PENDINGSTATE").append(" = ?, ");
    update.append("ISSHADOWING").append(" = 0 ");


    // add where clause
    update.append(" WHERE ");
    update.append("DRIVERID").append(" = ? ");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ? ");
    // Suspended rows keep their state, pending state, shadowing flag and last result.
    update.append(" AND ").append("STATE1").append(" <> '").append("Suspended").append("'");

    // convert to string
    String sqlText = update.toString();

    // Seven values for seven markers, in SQL order: result time, inserts, state, pending state,
    // driver, session, sequence; reordering the SET clauses means reordering this array.
    Object[] inserts = { new Timestamp(timestamp.getTime()),
        msgInserts, pairState, pendingState, driverName, sessionName, sequenceName };

    // update the table
    int numUpdated = update(
                            sqlText,
                            inserts);

    // Only the count is reported; zero rows, for example when every matching pair is Suspended,
    // raises no error here.
    RMLog.log.debug(this, "updateAllPairsInDriverAfterCmd", "Number of pairs updated " + numUpdated + "; SQL=" + sqlText);
  }



}
