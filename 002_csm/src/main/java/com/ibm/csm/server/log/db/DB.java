package com.ibm.csm.server.log.db;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;

import java.io.File;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.derby.jdbc.EmbeddedDataSource;

/**
 * Service to log messages in a database.
 *
 * @see RMLog
 */
public class DB {

  private static final int DEFAULT_RETENTION_DAYS_MSGS_TABLE = 30;
  private static final boolean DEFAULT_RETENTION_ON_SESSIONRPO_TABLE = true;
  private static final boolean DEFAULT_RETENTION_ON_LSSOOSHISTORY_TABLE = true;
  private static final int DEFAULT_RETENTION_DAYS_SESSIONRPO_TABLE = 91;
  private static final int DEFAULT_RETENTION_DAYS_LSSOOSHISTORY_TABLE = 91;
  private static final boolean DEFAULT_RETENTION_ON_SVCGMSESSIONRPO_TABLE = true;
  private static final int DEFAULT_RETENTION_DAYS_SVCGMSESSIONRPO_TABLE = 91;
  private static DB db = null;
  public EmbeddedDataSource datasource = null;
  private Work pruningTask = null;
  private static Object INIT_LOCK = new Object();

  /**
   * Creates (if need be) and returns a handle to the internal database.
   *
   * @return The handle to the message database
   */
  public static DB getDB()
  {
    // Creation happens under the lock so that concurrent first callers share one instance. The
    // constructor opens the database and schedules pruning.
    synchronized(INIT_LOCK) //only allow one creation
    {
      if (db == null)
      {
        db = new DB();
      }
    }

    return db;
  }

  /**
   * Class to perform the pruning of the database.
   */
  class DBPruningTask implements Work
  {
    DBPruningTask()
    {
    }

    /**
     * Performs the pruning work. The scheduler service calls this at the appropriate time.
     */
    @Override
    public void work()
    {
      pruneDB();
    }
  }

  protected DB()
  {
    setup();
  }

  protected void setup()
  {
    RMLog.log.trace(this, "init", "Starting up the database.");

    datasource = setupDatasouce();

    addPruningTask();

    RMLog.log.trace(this, "init", "Database ready to go.");
  }

  protected void addPruningTask()
  {
    SchedulerService theSchedulerService = SchedulerService.getScheduler("CSMSRV");

    pruningTask = new DBPruningTask();
    long pruneinterval = CSMConfiguration.get("db.prune.interval.millisecs", 86400000L);
    // The first prune runs one full interval after startup rather than immediately. The default
    // 86400000 ms is 24 hours.
    long firstTime = System.currentTimeMillis() + pruneinterval;
    long period = pruneinterval;
    theSchedulerService.schedule(pruningTask, firstTime, period);
  }

  /**
   * Deletes entries that are older than the configured cutoff.
   * First it deletes entries from the MSGS table.
   */
  protected void pruneDB()
  {
    RMLog.log.entry(this, "pruneDB");

    Connection conn = null;

    String stmt;
    long retentionSessionRPO = 0L;
    long retentionLssoosHistory = 0L;
    long retentionSVCGMSessionRPO = 0L;

    //first, we read from config the number of days rows are retained in the MSGS table
    int retentionDaysMsgsTable = CSMConfiguration.get("db.msg.retention",
            DEFAULT_RETENTION_DAYS_MSGS_TABLE);

    // the retention in milliseconds is the days x milliseconds in a day
    long retentionMsgs = retentionDaysMsgsTable * 86400000L;


    //we read from config under what condition we'd delete the rows from the SESSIONRPODETAIL table
    boolean retentionOnSessionRPOTable = CSMConfiguration.get("db.sessionrpo.retention.on",
            DEFAULT_RETENTION_ON_SESSIONRPO_TABLE);
    if (retentionOnSessionRPOTable)
    {
      int retentionSessionRPOTable = CSMConfiguration.get("db.sessionrpo.retention.days",
              DEFAULT_RETENTION_DAYS_SESSIONRPO_TABLE);
      // The long literal makes the product long, so the multiplication cannot overflow int. For
      // example, the default 91 days gives 7,862,400,000 ms, which is above Integer.MAX_VALUE.
      retentionSessionRPO = retentionSessionRPOTable * 86400000L;
    }

    //we read from config under what condition we'd delete the rows from the LSSOOSHISTORY table
    boolean retentionOnLssoosHistoryTable = CSMConfiguration.get("db.lssooshistory.retention.on",
            DEFAULT_RETENTION_ON_LSSOOSHISTORY_TABLE);
    if (retentionOnLssoosHistoryTable)
    {
      int retentionLssoosHistoryTable = CSMConfiguration.get("db.lssooshistory.retention.days",
              DEFAULT_RETENTION_DAYS_LSSOOSHISTORY_TABLE);
      retentionLssoosHistory = retentionLssoosHistoryTable * 86400000L;
    }

    //we read from config under what condition we'd delete the rows from the SVCGMSESSIONRPODETAIL table
    boolean retentionOnSVCGMSessionRPOTable = CSMConfiguration.get("db.svcgmsessionrpo.retention.on",
            DEFAULT_RETENTION_ON_SVCGMSESSIONRPO_TABLE);
    if (retentionOnSVCGMSessionRPOTable)
    {
      int retentionSVCGMSessionRPOTable = CSMConfiguration.get("db.svcgmsessionrpo.retention.days",
              DEFAULT_RETENTION_DAYS_SVCGMSESSIONRPO_TABLE);
      retentionSVCGMSessionRPO = retentionSVCGMSessionRPOTable * 86400000L;
    }

    try
    {
      // One connection serves all four deletes. If it cannot be obtained, the outer catch logs the
      // failure and no table is pruned.
      conn = datasource.getConnection();

      stmt = "DELETE FROM TPCR.MSGS WHERE MSGTIME < ?";
      pruneDBTable(conn, stmt, retentionMsgs);

      stmt = "DELETE FROM TPCRREPORTING.SESSIONRPODETAIL WHERE QUERYTM < ?";
      if (retentionOnSessionRPOTable) pruneDBTable(conn, stmt, retentionSessionRPO);

      stmt = "DELETE FROM TPCRREPORTING.LSSOOSHISTORYDETAIL WHERE QUERYTM < ?";
      if (retentionOnLssoosHistoryTable) pruneDBTable(conn, stmt, retentionLssoosHistory);

      stmt = "DELETE FROM SVCGMREPORTING.SESSIONRPODETAIL WHERE QUERYTM < ?";
      if (retentionOnSVCGMSessionRPOTable) pruneDBTable(conn, stmt, retentionSVCGMSessionRPO);
    }
    catch (SQLException sqle)
    {
      traceSQLException(sqle, "pruneDB");
    }
    finally
    {
      if (conn != null)
      {
        try
        {
          conn.close();
        }
        catch (SQLException e)
        {
          RMLog.log.exception(this, "pruneDB", e);
        }
      }
    }
    RMLog.log.exit(this, "pruneDB");
  }

  /**
   * Prunes the specified table: deletes rows that are older than the retention period.
   * @param conn The connection to the DB
   * @param stmt The SQL statement to delete rows
   * @param retention The retention period
   */
  protected void pruneDBTable(Connection conn, String stmt, long retention)
  {
    RMLog.log.entry(this, "pruneDBTable");

    PreparedStatement pstmt = null;

    try
    {

      pstmt = conn.prepareStatement(stmt);

      Date cutOffTime = new Date(System.currentTimeMillis() - retention);
      // The cutoff is bound as an SQL DATE, so the comparison works at day granularity rather than
      // to the millisecond.
      pstmt.setDate(1, cutOffTime);

      int i = pstmt.executeUpdate();
      RMLog.log.debug(this, "pruneDBTable", "Cleaned up " + i + " rows");

    }
    catch (SQLException sqle)
    {
      // A failure on one table is logged here and not rethrown, so pruneDB still goes on to the
      // remaining tables over the same connection.
      traceSQLException(sqle, "pruneDBTable");
    }
    finally
    {
      if (pstmt != null)
      {
        try
        {
          pstmt.close();
        }
        catch (SQLException e)
        {
          RMLog.log.exception(this, "pruneDBTable", e);
        }
      }
    }
  }



  private EmbeddedDataSource setupDatasouce()
  {
    /*
     * The datasource allows us to use multiple connections instead of one,
     * more like a J2EE implementation.
     */

    EmbeddedDataSource eds = new EmbeddedDataSource();
    String dbPath = CSMConfiguration.get("db.msg.location");
    String installLoc = System.getProperty("user.dir", "");
    if (dbPath == null)
    {
      // defaults to <user.dir>/database/messages
      dbPath = installLoc + File.separator + "database" + File.separator + "messages";
    }
    eds.setDatabaseName(dbPath);
    // With "create", Derby creates the database on the first connection if it is absent; that
    // first connection is made in prepareDatabase.
    eds.setCreateDatabase("create"); //The database skeleton will automatically be created, if not present

    // Schemas are brought up to date before the datasource is returned and before the pruning task
    // is scheduled, so the pruning deletes find their tables.
    prepareDatabase(eds);

    return eds;
  }

  /**
   * If needed, creates the database schema from scratch, or updates it to the version as needed
   * by the current software level.
   * @param eds The embedded data source that points to the database location.
   */
  protected void prepareDatabase(EmbeddedDataSource eds) {
    // Each schema keeps its own SCHEMA_VERSION in its own SYSPROPERTIES table, so the three
    // schemas are versioned and upgraded independently.
    DBSchema dbSchema = new LogSchema();
    prepareDatabaseSchema(eds, dbSchema);

    dbSchema = new ReportingSchema();
    prepareDatabaseSchema(eds, dbSchema);

    dbSchema = new SVCGMReportingSchema();
    prepareDatabaseSchema(eds, dbSchema);
  }

  /**
   * If needed, creates the database schema from scratch, or updates it to the version as needed
   * by the current software level.
   * @param ds The data source that points to the database.
   * @param schema The schema to bring up to date.
   */
  protected void prepareDatabaseSchema(DataSource ds, DBSchema schema)
  {
    /*
     * The messages database can be an old schema, new schema, or just missing.
     * We need to compare the version in the database against the version
     * as determined by the code.
     * 1) If the version in the database matches the version in the code,
     *    everything is fine.
     * 2) If there is no version in the database, this is probably a new database.
     * 3) If the version in the database is indicating that it is older than the version
     *    in the code, that means we need to make some local SQL "syntactic" changes.
     * 4) If somehow the database level is up level from the code level, then, well, icky errors
     *    are likely to show up.
     *
     * To apply "syntactic" changes, we keep pumping SQL statements through JDBC until
     * we hit the end of the current code schema.
     *
     * The code schema version is the number of entries in the schema.
     */
    int dbSchemaVersion = getDBSchemaVersionNumber(ds,schema);
    // The code version is the entry count, so appending an entry is what triggers an upgrade.
    // Existing entries must keep their order and must not be removed, since a stored level counts
    // them by position.
    int codeSchemaVersion = schema.getSchema().length;

    RMLog.log.debug(this, "prepareDatabase", schema.getSchemaName() + " schema version = " + dbSchemaVersion + "; code version = " + codeSchemaVersion);

    //  Case 1
    if (dbSchemaVersion == codeSchemaVersion)
    {
      RMLog.log.debug(this, "prepareDatabase", "Messages database for schema " + schema.getSchemaName() + " and code are in sync.");
    }
    //  Case 2
    else if (dbSchemaVersion == -1) //we couldn't read a version from the database, which means we can assume the table is empty.
    {
      RMLog.log.debug(this, "prepareDatabase", "Messages database is probably new and has no schema.");
      moveDBToCurrentSchema(ds, 0, schema); //to play safe, we start from zero
    }
    //  Case 3
    else if (dbSchemaVersion < codeSchemaVersion)
    {
      RMLog.log.debug(this, "prepareDatabase", "Messages database for schema " + schema.getSchemaName() + " is down level from the code.");
      moveDBToCurrentSchema(ds, dbSchemaVersion,schema);
    }
    //  Case 4
    else
    {
      // An up-level database is only logged. No entries are applied, and the stored level is left
      // as it is.
      RMLog.log.error(this, "prepareDatabase", "Inconceivable...the messages database is up level from code.");
    }
  }

  /**
   * Moves the database forwards so that it matches the current code level
   * by applying the SQL entries of the schema from the current level onwards.
   *
   * @param ds the data source that points to the database
   * @param current the current level of the database
   * @param schema the schema that is to be applied
   */
  private void moveDBToCurrentSchema(DataSource ds, int current, DBSchema schema)
  {
    String sql;
    Statement stmt;
    boolean isUpdated = true;
    Connection conn = null;

    try
    {
      conn = ds.getConnection();
    }
    catch (SQLException e)
    {
      // Without a connection nothing is applied and the stored level stays unchanged, so the next
      // start tries again from the same level.
      traceSQLException(e, "moveDBToCurrentSchema");
      RMLog.log.error(this, "moveDBToCurrentSchema", "Cannot get connection to the database");
      return;
    }


    int finalDelta = schema.getSchema().length;
    // Starts at the stored level so entries already applied are not run again. A failing statement
    // is only logged, and the loop moves on to the next entry.
    for (int i = current; i < finalDelta; i++)
    {
      DBEntry entry = schema.getSchema()[i];
      // Entries of other kinds are skipped here but still count toward the level.
      if (entry instanceof DBSQLEntry)
      {
        sql = ((DBSQLEntry)entry).getSQL();

        stmt = null;
        isUpdated = true;
        try
        {
          stmt = conn.createStatement();
          RMLog.log.trace(this, "moveDBToCurrentSchema", "Applying SQL statement to database - " + sql);
          stmt.execute(sql);
        }
        catch (SQLException sqle)
        {
          RMLog.log.debug(this, "moveDBToCurrentSchema", "SQLState = " + sqle.getSQLState());
          RMLog.log.exception(this, "moveDBToCurrentSchema", sqle);
        }
        finally
        {
          if (stmt != null)
          {
            try
            {
              stmt.close();
            }
            catch (SQLException e)
            {
              // throw it away because nothing will be done with it anyway
            }
          }
        }

        // the schema level is only recorded for entries past the first four
        if (isUpdated && i > 3)
        {
          // Entry i brings the schema to level i+1. For example, with six entries and a start of
          // 0, levels 5 and 6 are written after entries 4 and 5.
          updateDBSchemaLevel(ds,i+1,schema); //+1 because i+1 is the state after the statement was applied
        }
      }
    } //end for loop

    if (conn != null)
    {
      try
      {
        conn.close();
      }
      catch (SQLException e)
      {
        RMLog.log.exception(this, "moveDBToCurrentSchema", e);
      }
    }
  }

  private void updateDBSchemaLevel(DataSource ds, int level, DBSchema schema)
  {
    //the schema level is stored in the SYSPROPERTIES table and updated via JDBC
    Connection conn = null;
    Statement stmt = null;

    try
    {
      conn = ds.getConnection();

      stmt = conn.createStatement();
      // The level is written with UPDATE, so it takes effect only if a SCHEMA_VERSION row already
      // exists in this schema's SYSPROPERTIES. It is stored as text and read back with
      // Integer.parseInt.
      stmt.execute("UPDATE " + schema.getSchemaName() + ".SYSPROPERTIES SET VAL = '" + level + "'WHERE PROP = 'SCHEMA_VERSION'");

    }
    catch (SQLException sqle)
    {
      traceSQLException(sqle, "updateDBSchemaLevel");
    }
    finally
    {
      if (stmt != null)
      {
        try
        {
          stmt.close();
        }
        catch (SQLException e)
        {
          RMLog.log.exception(this, "updateDBSchemaLevel", e);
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
          RMLog.log.exception(this, "updateDBSchemaLevel", e);
        }
      }
    }
  }

  private void traceSQLException(SQLException sqle, String method)
  {
    RMLog.log.warning(this, method, sqle.getMessage());
    RMLog.log.exception(this, method, sqle);
    // Walks the whole chain of linked exceptions, logging each one.
    SQLException nextException = sqle.getNextException();
    if (nextException != null)
    {
      RMLog.log.warning(this, method, "Next Exception = " + nextException.getMessage());
      traceSQLException(nextException, method);
    }
  }

  private int getDBSchemaVersionNumber(DataSource ds, DBSchema schema)
  {
    int version = -1;
    Connection conn = null;
    Statement stmt = null;
    ResultSet rs;

    try
    {
      conn = ds.getConnection();
      stmt = conn.createStatement();
      rs = stmt.executeQuery("SELECT VAL FROM " + schema.getSchemaName() + ".SYSPROPERTIES  WHERE PROP = 'SCHEMA_VERSION'");
      // When no SCHEMA_VERSION row exists, the cursor is not on a row and getString fails with an
      // SQLException. The caller then sees -1, the same as when the table is missing.
      rs.next();
      String verStr = rs.getString(1);
      version = Integer.parseInt(verStr);
    }
    catch (SQLException e)
    {
      RMLog.log.warning(this, "getDBSchemaVersionNumber", e.getMessage());
      SQLException nextException = e.getNextException();
      if (nextException != null)
      {
        RMLog.log.warning(this, "getDBSchemaVersionNumber", "Next Exception = " + nextException.getMessage());
        RMLog.log.exception(this, "getDBSchemaVersionNumber", nextException);
      }

      RMLog.log.error(this, "getDBSchemaVersionNumber", "Cannot determine messages database SCHEMA_VERSION");
      //we can't determine the database level, so assume it is absent
    }
    finally
    {
      if (stmt != null)
      {
        try
        {
          stmt.close();
        }
        catch (SQLException e)
        {
          RMLog.log.exception(this, "getDBSchemaVersionNumber", e);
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
          RMLog.log.exception(this, "getDBSchemaVersionNumber", e);
        }
      }
    }

    return version;
  }

  protected void shutdown()
  {
    /*
     * We want to "shutdown" the Database.
     * The close() doesn't cause a clean shutdown.
     */

    try
    {
      // Derby shuts a database down cleanly only when a connection is requested with the shutdown
      // attribute set. It reports a successful shutdown by throwing an SQLException, which is why
      // the catch below ignores it.
      datasource.setShutdownDatabase("shutdown");
      datasource.getConnection().close();
    }
    catch (SQLException sqle)
    {
      // errors while shutting down are ignored
    }

    // After shutdown, getDatasource returns null.
    datasource = null;
  }

  /**
   * Provides finalization of the database holder in case the program is closed out in a non-orderly fashion.
   */
  @Override
  protected void finalize() throws Throwable
  {
    super.finalize();
    // Delegates to shutdown so that a holder which is no longer referenced still closes the Derby
    // database cleanly.
    shutdown();
  }

  /**
   * @return Returns an EmbeddedDataSource for the embedded Derby database
   */
  public EmbeddedDataSource getDatasource()
  {
    return datasource;
  }

}
