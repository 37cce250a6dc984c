/*
 * Stores log messages in an embedded Derby database through JDBC and reads them back. A write goes
 * through insertMessage, which adds one MSGS row and its ordered MSGINSERTS rows in a single
 * transaction and returns the generated ID, or -1 on failure. Each read method wraps one call on
 * the inner LDB helper in a Query and passes it to execute. execute opens one connection, runs the
 * query, closes the connection, and returns null if a SQLException escapes. LDB caches prepared
 * statements per Stmt on its connection and builds LogEvent objects, recursing for child trees.
 * getLogDB hands out one shared instance.
 */
package com.ibm.csm.server.log.db;

import com.ibm.csm.common.events.LogEvent;
import com.ibm.csm.common.events.LogEventBundle;
import com.ibm.csm.server.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.derby.jdbc.EmbeddedDataSource;

public class LogDB
 {
  /**
   * Inserts stored at position 20 or higher are skipped when read, so only positions 0 to 19 come
   * back.
   */
  private static final int MAX_INSERTS = 20;
  /**
   * Caps how many child IDs are fetched for each parent at each level of the tree, through
   * setMaxRows.
   */
  private static final int MAX_CHILDREN = 1000;

  /**
   * Placed in any gap of the inserts array, where a position below the highest one read has no
   * stored row.
   */
  private static final String MISSING_INSERT = "?";
  
  /**
   * Created by the first getLogDB call under INIT_LOCK and returned by every later call.
   */
  private static LogDB db = null;
  
  protected EmbeddedDataSource datasource = null;
  
  private static final Object INIT_LOCK = new Object();

  //============================================================
  // SQL
  //============================================================
  private static enum Stmt
   {
    /**
     * SQL text for each statement. The constants also serve as keys in LDB's statement cache.
     * SELECT * yields columns in table order, which getLogEvent reads by position.
     */
    MSG_BY_ID ("SELECT * FROM TPCR.MSGS WHERE ID = ?"),
    INSERTS_BY_ID ("SELECT * FROM TPCR.MSGINSERTS WHERE MSG_ID = ? ORDER BY ( POSITION )"),
    
    /**
     * Children are sorted by MSGTYPE descending, not by ID, and the child array keeps that order.
     */
    CHILDREN_IDS ("SELECT ID FROM TPCR.MSGS WHERE PARENTID = ? ORDER BY MSGTYPE DESC"),
    /**
     * Top-level messages only, newest ID first, so a row limit keeps the most recent ones.
     */
    RECIENT_IDS ("SELECT ID FROM TPCR.MSGS WHERE PARENTID IS NULL ORDER BY ID DESC"),
    /**
     * Sorted ascending by ID, unlike the other top-level queries.
     */
    RECENT_IDS_FOR_TASK ("SELECT ID FROM TPCR.MSGS WHERE PARENTID IS NULL AND TASKID = ? ORDER BY ID ASC"),
    COUNT_OF_CHILD_MSGS ("SELECT COUNT(*) FROM TPCR.MSGS WHERE PARENTID = ?"),
    SESSION_EVENTS ("SELECT ID FROM TPCR.MSGS WHERE SESSIONNAME = ? AND PARENTID IS NULL ORDER BY ID DESC"),
    
    /**
     * Seven parameters bound by index 1 to 7 in insertMessage. ID is left for the database to
     * generate.
     */
    INSERT_MSG ("INSERT INTO TPCR.MSGS ( PARENTID, MSGID, MSGTYPE, MSGTIME, USERNAME, SESSIONNAME, TASKID ) values( ?, ?, ?, ?, ?, ?, ? )"),
    INSERT_INSERT ("INSERT INTO TPCR.MSGINSERTS ( MSG_ID, POSITION, INSERTVAL ) values( ?, ?, ? )");
    
    private String sql;
    Stmt (String s)
     {
      sql = s;
     }
    
    public String getSQL()
     {
      return sql;
     }
   }
  
  //============================================================
  
  public static LogDB getLogDB(EmbeddedDataSource datasource)
   {
    // The datasource argument is used only when the instance is first created. Later calls return
    // the existing instance whatever they pass.
    synchronized(INIT_LOCK)
     {
      if (db == null)
       {
        db = new LogDB(datasource);
       }
     }
    return db;
   }

  private LogDB(EmbeddedDataSource datasource)
   {
    this.datasource = datasource;
   }
  
  /**
   * Stores the message with no task, because taskid -1 becomes NULL.
   */
  public long insertMessage(long parentID, String msgID, int msgType, String[] inserts, Date timestamp, String user, String session)
   {
    return insertMessage(parentID, msgID, msgType, inserts, timestamp, user, session, -1);
   }

  /**
   * parentID -1 and taskid -1 are written as NULL, and inserts may be null. Insert i is stored
   * with POSITION i, so {"a","b"} gives rows (id,0,"a") and (id,1,"b"). Either every row commits
   * or all are rolled back and -1 is returned.
   */
  public long insertMessage(long parentID, String msgID, int msgType, String[] inserts, Date timestamp, String user, String session, int taskid)
   {
    String METHOD = "insertMessage";
    long index = -1;

    Connection conn = null;
    PreparedStatement stmt = null;
    PreparedStatement stmtForInserts = null;
    ResultSet rs = null;

    try
     {
      conn = datasource.getConnection();
      // With auto-commit off, the message row and its insert rows commit or roll back as one unit.
      conn.setAutoCommit(false);

      // Insert into MSGS table
      stmt = conn.prepareStatement(Stmt.INSERT_MSG.getSQL(), Statement.RETURN_GENERATED_KEYS);
      
      // Set parentID
      if (parentID == -1)
       {
        // -1 marks a top-level message. NULL satisfies the parent foreign key and matches the
        // PARENTID IS NULL queries.
        stmt.setNull(1, java.sql.Types.BIGINT);
       }
      else
       {
        stmt.setLong(1, parentID);
       }
      
      // Set msgID
      stmt.setString(2, msgID);

      // Set msgtype
      stmt.setInt(3, msgType);

      // Set timestamp
      Timestamp sqlTimestamp = new Timestamp(timestamp.getTime());
      // Converting to Timestamp keeps the milliseconds of the Date.
      stmt.setTimestamp(4, sqlTimestamp);

      // Set user
      stmt.setString(5, user);

      // Set session
      stmt.setString(6, session);
      
      // Set TaskID
      if (taskid == -1)
       {
        stmt.setNull(7, java.sql.Types.BIGINT);
       }
      else
       {
        stmt.setLong(7, taskid);
       }
      
      stmt.execute();

      // -------------------------------------------------------------------
      // Get index
      rs = stmt.getGeneratedKeys();
      // The generated ID becomes MSG_ID for every insert row, so it must be read before the
      // inserts are written.
      rs.next();
      index = rs.getLong(1);
      rs.close();
      rs = null;

      // -------------------------------------------------------------------
      // Insert into MSGINSERTS table

      // -------------------------------------------------------------------
      if (inserts != null)
       {
        // Create the statement.
        stmtForInserts = conn.prepareStatement(Stmt.INSERT_INSERT.getSQL(), Statement.RETURN_GENERATED_KEYS);
   
        // Loop through all inserts.
        for (int i = 0; i < inserts.length; i++)
         {
          // Set msgID
          stmtForInserts.setLong(1, index);
   
          // Set position
          stmtForInserts.setInt(2, i);
   
          // Set insert value
          stmtForInserts.setString(3, inserts[i]);
   
          // Execute
          stmtForInserts.execute();
         }
       }  
      
      // Commit changes
      conn.commit();
     }
    catch (Throwable t)
     {
      Log.exception(this, METHOD, t);
      // Any Throwable, including a NullPointerException from a null timestamp, yields -1 and
      // undoes the rows already written.
      index = -1;
      
      // Roll back changes
      if (conn != null)
       {
        try
         {
          conn.rollback();
         }
        catch (SQLException e)
         {
          Log.exception(this, METHOD, e);
         }
       }
     }
    finally
     {
      // Each close has its own try, so one failing close does not stop the others. The connection
      // is closed last.
      if (stmt != null)
       {
        try
         {
          stmt.close();
         }
        catch (SQLException e)
         {
          Log.exception(this, METHOD, e);
         }
       }
      
      if (stmtForInserts != null)
       {
        try
         {
          stmtForInserts.close();
         }
        catch (SQLException e)
         {
          Log.exception(this, METHOD, e);
         }
       }

      if (conn != null)
       {
        try
         {
          conn.close();
         }
        catch (SQLException e)
         {
          Log.exception(this, METHOD, e);
         }
       }
     }
    
    return index;
   }

  public LogEventBundle getLogEventWithChildren(final long index)
   {
    // The anonymous Query lets every public read share execute's connection handling.
    Query q = new Query()
     {
      public LogEventBundle query(LDB ldb) throws SQLException
       {
        return ldb.getLogEventWithChildren(index);
       }
      
     };
    
    return execute(q);
   }
  
  public LogEventBundle getRecentParentEvents(final int number)
   {
    Query q = new Query()
     {
      public LogEventBundle query(LDB ldb) throws SQLException
       {
        return ldb.getRecentParentEvents(number);
       }
     };
    
    return execute(q);
   }

  public LogEventBundle getRecentSessionEvents(final String sessionName, final int number)
   {
    Query q = new Query()
     {
      public LogEventBundle query(LDB ldb) throws SQLException
       {
        return ldb.getRecentSessionEvents(sessionName, number);
       }
     };
    
    return execute(q);
   }

  public LogEventBundle getRecentTaskEvents(final int taskid, final int number)
   {
    Query q = new Query()
     {
      public LogEventBundle query(LDB ldb) throws SQLException
       {
        return ldb.getRecentTaskEvents(taskid, number);
       }
     };
    
    return execute(q);
   }

  /**
   * Logs the message and the stack trace of each exception in the SQLException chain. It recurses
   * through getNextException until that returns null.
   */
  private static void traceSQLException(SQLException sqle, String method)
   {
    Log.warning(LogDB.class, method, sqle.getMessage());
    Log.exception(LogDB.class, method, sqle);

    SQLException nextException = sqle.getNextException();

    if (nextException != null)
     {
      Log.warning(LogDB.class, method,
          "Next Exception = " + nextException.getMessage());

      traceSQLException(nextException, method);
     }
   }

  /**
   * A fresh LDB, and so a fresh connection, is used for each call. The connection is closed
   * whether or not the query fails.
   */
  private LogEventBundle execute(Query query)
   {
    String METHOD = "execute";
    LogEventBundle bundle = null;
    LDB ldb = new LDB(datasource);
    
    try
     {
      ldb.open();
      bundle = query.query(ldb);
     }
    catch (SQLException sqle)
     {
      traceSQLException(sqle, METHOD);
     }
    finally
     {
      try
       {
        ldb.close();
       }
      catch (SQLException sqle)
       {
        traceSQLException(sqle, METHOD);
       }
     }
    return bundle;
   }
    
  /**
   * Holds one connection and the statements prepared on it for a single execute call. The
   * recursive lookups reuse those statements.
   */
  private static class LDB
   {
    private EmbeddedDataSource local_datasource;
    public Connection conn;
    /**
     * One statement per Stmt. A statement is reused by re-binding its parameters before each
     * execution.
     */
    private Map<Stmt, PreparedStatement> statements = new HashMap<Stmt, PreparedStatement>();
   
    public LDB (EmbeddedDataSource datasource)
     {
      local_datasource = datasource;
     }
   
    public void open()
        throws SQLException
     {
      conn = local_datasource.getConnection();
     }
    
    public void close()
        throws SQLException
     {
      // Covers the case where open failed before conn was set.
      if (conn != null)
       {
        conn.close();
       }
     }
    
    private PreparedStatement getStatement(Stmt key, Connection theConn)
        throws SQLException
        {
    PreparedStatement stmt = statements.get(key);
   
    // The statement is prepared again when it is absent or has been closed.
    if ((stmt == null) || (stmt.isClosed() == true))
     {
      stmt = theConn.prepareStatement(key.getSQL());
      statements.put(key, stmt);
     }
   
    return stmt;
        }
    
    /**
     * Builds the event together with its whole subtree, one level of recursion per tree level. If
     * the root is not found, it returns a bundle carrying message IWNE9002E with the index as its
     * insert.
     */
    public LogEventBundle getLogEventWithChildren(long index)
     {
      String METHOD = "getLogEventWithChildren";
      
      LogEvent parent = getLogEvent(index);
      if (parent == null)
       {
        Log.trace(this, "getLogEventWithChildren", "Parent not found. index = " + index);
        return new LogEventBundle("IWNE9002E", new String[] { Long.valueOf(index).toString() });
       }
      
      // Get list of children
      List<Long> childIDs = getChildrenIDs(index);
      
      // Get the log events for the children.
      ArrayList<LogEvent> children = new ArrayList<LogEvent>(childIDs.size());
      for (int i = 0; i < childIDs.size(); i++)
       {
        long cid = childIDs.get(i);
        // A row that names itself as its own parent is skipped, since following it would recurse
        // without end.
        if (index != cid)
         {
          LogEventBundle childrenBundle = getLogEventWithChildren(cid);
          children.add(childrenBundle.getParentEvent());
         }
       }
      
      // Convert list of child events into array
      LogEvent[] childrenArray = children.toArray(new LogEvent[children.size()]);
      
      // Set the parent's children
      parent.setChildren(childrenArray);
      
      // Return the event
      return new LogEventBundle(parent);
     }

    /**
     * On a query error, the error is logged and the IDs read so far are returned, possibly none.
     */
    private List<Long> getChildrenIDs(long index)
     {
      String METHOD = "getChildrenIDs";
      ArrayList<Long> childIDs = new ArrayList<Long>();
      ResultSet rs = null;
      
      try
       {
        // Get the children ids
        PreparedStatement stmt = getStatement(Stmt.CHILDREN_IDS, conn); 
        stmt.setLong(1, index);
        // The limit is set on each call because the statement object is shared.
        stmt.setMaxRows(MAX_CHILDREN);
        rs = stmt.executeQuery();
        
        while (rs.next())
         {
          // Read ID
          long childID = rs.getLong(1);

          // Save
          childIDs.add(childID);
         }
       }
      catch (SQLException sqle)
       {
        traceSQLException(sqle, METHOD);
       }
      finally
       {
        // Close the result set
        if (rs != null)
         {
          try
           {
            rs.close();
           }
          catch (SQLException e)
           {
            traceSQLException(e, METHOD);
           }
         }
       }
      
      // Return the list of IDs
      return childIDs;
     }

    /**
     * Unlike the session and task variants, a failure of the ID query propagates, and execute then
     * returns null. Events that fail to load are left out of the bundle and listed in one warning.
     */
    public LogEventBundle getRecentParentEvents(int number)
      throws SQLException
     {
      // Get the list of id's
      ArrayList<Long> idList = new ArrayList<Long>(number);
      PreparedStatement stmt = getStatement(Stmt.RECIENT_IDS, conn);
      // For example, number 10 keeps the ten newest top-level IDs.
      stmt.setMaxRows(number);
      ResultSet rs = stmt.executeQuery();

      try
       {
        while (rs.next())
         {
          long id = rs.getLong(1);
          idList.add(id);
         }
       }
      finally
       {
        if (rs != null)
         {
          rs.close();
         }
       }

      // Get the actual parent events.
      ArrayList<LogEvent> parentLE = new ArrayList<LogEvent>(idList.size());
      ArrayList<Long> errorIndexList = new ArrayList<Long>();
      for (long index : idList)
       {
        LogEvent le = getLogEvent(index);

        if (le != null)
         {
          // Got a message
          parentLE.add(le);
         }
        else
         {
          // Unable to retrieve message, add to list of errors.
          errorIndexList.add(index);
         }
       }
      
      // Print out any errors
      if (errorIndexList.isEmpty() == false)
       {
        Log.warning(this, "getRecentParentEvents", "The original query to "
            + "the message DB returned message index(s) at the following: " 
            + errorIndexList.toString() + ", however when we tried to look "
            + "up the information for the message(s) we had problems.");
       }
      
      return new LogEventBundle(parentLE.toArray(new LogEvent[parentLE.size()]));
     }

    /**
     * ID query errors are logged and the IDs read so far are kept. An event that fails to load
     * leaves null in its slot of the array.
     */
    public LogEventBundle getRecentSessionEvents(String sessionName, int number)
     {
      PreparedStatement stmt = null;
      ArrayList<Long> idList = new ArrayList<Long>(number);
      
      try
       {
        stmt = getStatement(Stmt.SESSION_EVENTS, conn);
        stmt.setString(1, sessionName);
        stmt.setMaxRows(number);
        ResultSet rs = stmt.executeQuery();

        // Read all ids into a list
        while (rs.next())
         {
          long id = rs.getLong(1);
          idList.add(id);
         }
       }
      catch (SQLException sqle)
       {
        traceSQLException(sqle, "getRecentParentEvents");
       }
      
      // Get the events
      LogEvent[] parentLogEvents = new LogEvent[idList.size()];
      for (int i = 0; i < idList.size(); i++)
       {
        parentLogEvents[i] = getLogEvent(idList.get(i));
       }
      
      return new LogEventBundle(parentLogEvents);
     }
    
    /**
     * Follows the same steps as getRecentSessionEvents but filters on TASKID.
     */
    public LogEventBundle getRecentTaskEvents(int taskid, int number)
     {
      PreparedStatement stmt = null;
      ArrayList<Long> idList = new ArrayList<Long>(number);
      
      try
       {
        stmt = getStatement(Stmt.RECENT_IDS_FOR_TASK, conn);
        stmt.setInt(1, taskid);
        stmt.setMaxRows(number);
        ResultSet rs = stmt.executeQuery();

        // Read all ids into a list
        while (rs.next())
         {
          long id = rs.getLong(1);
          idList.add(id);
         }
       }
      catch (SQLException sqle)
       {
        traceSQLException(sqle, "getRecentParentEvents");
       }
      
      // Get the events
      LogEvent[] parentLogEvents = new LogEvent[idList.size()];
      for (int i = 0; i < idList.size(); i++)
       {
        parentLogEvents[i] = getLogEvent(idList.get(i));
       }
      
      return new LogEventBundle(parentLogEvents);
     }
    
    /**
     * Reads one message, its inserts and its child count. It returns null if any step throws
     * SQLException. Columns 1 to 7 are read in MSGS table order, and TASKID is not read.
     */
    private LogEvent getLogEvent(long index)
     {
      String METHOD = "getLogEvent";

      LogEvent logEvent = null;
      // Counts the steps completed so far, so the warning shows how far the lookup got before
      // failing.
      int debugStep = 0;
      ResultSet rs = null;
      
      try
       {
        PreparedStatement stmt = getStatement(Stmt.MSG_BY_ID, conn);
        debugStep++;

        stmt.setLong(1, index);

        rs = stmt.executeQuery();
        debugStep++;

        // If no row matches, reading columns from a result set with no current row throws
        // SQLException, so a missing ID ends as null.
        rs.next();

        // Read info from message DB
        long id = rs.getLong(1);
        long parentId = rs.getLong(2);

        // wasNull tells a NULL parent apart from 0. A NULL parent is returned as -1, the same
        // convention insertMessage accepts.
        if (rs.wasNull())
         {
          parentId = -1;
         }

        String msgId = rs.getString(3);
        int msgtype = rs.getInt(4);
        Date tstamp = new Date(rs.getTimestamp(5).getTime());
        String user = rs.getString(6);
        String session = rs.getString(7);

        rs.close();
        debugStep++;

        // Get the inserts.
        stmt = getStatement(Stmt.INSERTS_BY_ID, conn);

        stmt.setLong(1, index);

        rs = stmt.executeQuery();
        debugStep++;

        // Read all of the inserts
        String[] insertValue = new String[MAX_INSERTS];
        int maxIndex = -1;
        while (rs.next())
         {
          int position = rs.getInt(2);
          String value = rs.getString(3);

          // Positions outside the fixed buffer are dropped rather than overflowing it.
          if (position >= MAX_INSERTS)
           {
            continue;
           }

          insertValue[position] = value;

          if (position > maxIndex)
           {
            maxIndex = position;
           }
         }
        debugStep++;
        rs.close();
        debugStep++;

        // Read the number of children this event has.
        stmt = getStatement(Stmt.COUNT_OF_CHILD_MSGS, conn);
        stmt.setLong(1, index);
        rs = stmt.executeQuery();
        rs.next();
        // Counts every child row directly, so the count is not capped by MAX_CHILDREN.
        int numChildren = rs.getInt(1);
        debugStep++;

        // Convert Array of inserts to the appropriate size
        String[] inserts = new String[maxIndex + 1];
        // Example: stored positions 0 and 2 give maxIndex 2 and an array of length 3. Slot 1
        // becomes "?" and an error is logged. With no insert rows, maxIndex stays -1 and the array
        // is empty.
        for (int i = 0; i <= maxIndex; i++)
         {
          inserts[i] = insertValue[i];
          if (inserts[i] == null)
           {
            Log.error(this, METHOD, "Insert " + i 
                + " this message was lost.");
            inserts[i] = MISSING_INSERT;
           }
         }

        debugStep++;

        // Create the LogEvent
        logEvent = new LogEvent(id, parentId, msgId, msgtype, inserts, tstamp, user,
            session, numChildren);

        debugStep++;

       }
      catch (SQLException sqle)
       {
        Log.warning(this, METHOD, "We had problems after "
            + "debugStep marker number " + debugStep);
        Log.warning(this, METHOD, "We were searching for info "
            + "on message ID " + index);
        traceSQLException(sqle, METHOD);
       }
      finally
       {
        // Close the result set
        if (rs != null)
         {
          try
           {
            rs.close();
           }
          catch (SQLException e)
           {
            traceSQLException(e, METHOD);
           }
         }
       }

      return logEvent;
     }

   }
  
  /**
   * A callback run against an open LDB, letting execute own the connection lifecycle.
   */
  private interface Query
   {
    public LogEventBundle query(LDB ldb) throws SQLException;
   }
 }
