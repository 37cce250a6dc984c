package com.ibm.csm.server.db;

import com.ibm.csm.server.CSM;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.exception.DeadlockException;
import com.ibm.csm.server.db.exception.DuplicateKeyException;
import com.ibm.csm.server.db.exception.DuplicateObjectException;
import com.ibm.csm.server.db.exception.NoDBConnectionException;
import com.ibm.csm.server.db.exception.UndefinedObjectException;
import com.ibm.csm.server.db.exception.UnsupportedDatabaseException;
import com.ibm.csm.server.ha.HaManager;
import com.ibm.csm.server.ha.db.DbTransaction;
import com.ibm.csm.server.ha.db.DbUpdateMsg;
import com.ibm.csm.server.ha.db.SqlStatement;
import com.ibm.csm.server.log.RMLog;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Class that is used by the db classes to execute SQL commands on the 
 * db.  It is also used to insure that the db connection is closed gracefully.
 */
public class DBCmdHandler {

    /** the number of rows fetched per page by massiveQuery */
    public static final int MAX_MASSIVE_QUERY_ROWS = 512;

    /** determines if auto-commit mode is turned on */
    private boolean autoCommit = true;
    
    private static AtomicLong DB_CMD_COUNTER = new AtomicLong(0);

    /** holds the connection and tracking data for this db command handler */
    private final DBCmdHandlerPhantomReference reference;
    
    /**
     * Class constructor
     */
    public DBCmdHandler() {
        // Save information in the reference class for this db command handler.
        // The reference class will perform db cleanup if the db command handler
        // is cleared by the garbage collector without being closed.
        this.reference = new DBCmdHandlerPhantomReference(this, DBCmdHandlerCleanupThread.getCleanupThread());
        // Failures while recording tracking data are logged and do not stop construction.
        try {
            this.reference.setThreadID(Thread.currentThread().getName()); // The original thread ID
            // IDs start at 1 and are unique within this JVM.
            this.reference.setDbCmdID(DB_CMD_COUNTER.incrementAndGet());
            this.reference.setStartTime(System.currentTimeMillis());
        } catch (Throwable t) {
            // ignore errors
            RMLog.log.exception(this, "DBCmdHandler", t);
        }
        // Get the database connection.
        // This needs to be done before doing anything else.
        try {
            // If this fails, the connection stays null and every later call on this handler throws
            // NoDBConnectionException.
            this.reference.setConnection(getConnection());  // Set the connection in the reference class for this db command handler.
        } catch (SQLException e) {
            RMLog.log.exception(this, "DBCmdHandler", e);
        }
        // Use the read uncommitted isolation level
        try {
            // This must follow getting the connection. With no connection it throws, and the
            // failure is only logged. Read-uncommitted allows queries to see rows that other
            // transactions have not yet committed.
            setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
        } catch(Throwable ex) {
            RMLog.log.exception(this,"DBCmdHandler():setTransactionIsolation", ex);
        }
        
    }
    
    /**
     * Changeable in case we want a database connection from somewhere other
     * than the DBService.
     * 
     * throws SQLException
     */
    protected Connection getConnection() throws SQLException {
        return DBService.getConnection();
    }

    /**
     * Return the string identifier of the DBCmdHandler's original thread.
     */
    public String getOriginalThreadID() {
        return this.reference.getThreadID();
    }

    /**
     * Return the DBCmdHandler's ID.
     */
    public long getDBCmdID() {
    	return this.reference.getDbCmdID();
    }
    
    /**
     * Set the transaction isolation level of the db connection.
     * 
     * @param level Must be one of the enumerated values in the 
     *  Connection class.
     *  
     *  @exception CSMDBException Thrown if transaction isolation
     *     failed.
     */
    public final void setTransactionIsolation(int level) throws CSMDBException {
        if( this.reference.getConnection() == null )
            throw new NoDBConnectionException( "There is no connection with the db" );
        
        try {
            this.reference.getConnection().setTransactionIsolation( level );
        } catch (SQLException sqle ) {
            throw handleSQLException( sqle );
        }
    }

    /**
     * Set the auto-commit state of the db command handler.
     */
    synchronized public void setAutoCommit(boolean value) throws CSMDBException {
        // The connection is changed first, so a failure there leaves the cached flag unchanged.
        setConnectionsAutoCommit(value);
        this.autoCommit = value;
    }
    
    /**
     * Determine if the auto-commit state is turned on or off.
     */
    final synchronized public boolean isAutoCommit() {
        return this.autoCommit;
    }

    /**
     * Commit all of the db cmds that are currently executing.
     */
    public void commit() throws CSMDBException {
        commitConnections();
    }

    /**
     * Rollback all of the db cmds that are currently executing.
     */
    public void rollback() throws CSMDBException {
        rollbackConnections();
    }
    
    /**
     * Method to issue an update on the db connection.
     * 
     * @param sql The SQL statement to be used to update the db
     * 
     *  @exception CSMDBException Thrown if the update failed.
     */
    final public int update(String sql) throws CSMDBException {
        return update(sql, null, true);
    }
     
     /**
      * Method to issue an update on the db connection.
      * 
      * @param sql      The SQL statement to be used to update the db
      * @param obj      Any parameters used for the insert of data into the SQL
      * 
      *  @exception CSMDBException Thrown if the update failed.
      */
    final public int update(String sql, Object[] obj) throws CSMDBException {
        return update(sql, obj, true);
    }
     
     /**
      * Method to issue an update on the db connection.
      * 
      * @param sql             The SQL statement to be used to update the db
      * @param obj             Any parameters used for the insert of data into the SQL
      * @param sensitiveInserts Index of any parameters that are sensitive and should be hidden in Trace
      * 
      *  @exception CSMDBException Thrown if the update failed.
      */
    final public int update(String sql, Object[] obj, int[] sensitiveInserts) throws CSMDBException {
        return update(sql, obj, true, null, sensitiveInserts);
    }
    
     /**
      * Method to issue an update on the db connection.
      * 
      * @param sql  The SQL statement to be used to update the db
      * @param obj  Any parameters used for the insert of data into the SQL
      * @param threadName The name of the thread that is making the update
      * 
      *  @exception CSMDBException Thrown if the update failed.
      */
    final public int update(String sql, Object[] obj, String threadName) throws CSMDBException {
        return update( sql, obj, true, threadName, null );
    }
    
    /**
     * Method to issue an update on the db connection.
     * 
     * @param sql      The SQL statement to be used to update the db
     * @param obj      Any parameters used for the insert of data into the SQL
     * @param haUpdate Boolean flag to indicate whether the update goes to the
     *     AC to HA manager and down to each replica instance
     *  @exception CSMDBException Thrown if the update failed.
     */
   final protected int update(String sql, Object[] obj, boolean haUpdate) throws CSMDBException {
        return update( sql, obj, haUpdate, null, null );
    }

   /**
    * Method to issue an update on the db connection.
    * 
    * @param sql      The SQL statement to be used to update the db
    * @param obj      Any parameters used for the insert of data into the SQL
    * @param haUpdate Boolean flag to indicate whether the update goes to the
    *     AC to HA manager and down to each replica instance
    * @param threadName The name of the thread that is making the update
    * @param sensitiveInserts Index of any parameters that are sensitive and should be hidden in Trace
    *  @exception CSMDBException Thrown if the update failed.
    */
   final protected int update(String sql, Object[] obj, boolean haUpdate, String threadName, int[] sensitiveInserts) throws CSMDBException {
	     if (this.reference.getConnection() == null) {
	        throw new NoDBConnectionException("There is no connection with the db");
	     }
	     this.reference.setSqlString(sql);
	     HaManager ha = null;
	     if (haUpdate && ((ha = CSM.getHaManager()) != null)) {
           	 // When HA forbids local updates, the statement is skipped and 0 is returned, with no
           	 // exception.
           	 if (!ha.canLocalProcessUpdates()) {
           		 RMLog.log.warning(this, "update()", "Unable to run SQL update since updates are disabled due to HA: " + sql);
           		 return 0;
           	 }
        	 // The match is case-sensitive, so only lowercase "insert" or "delete" waits for an HA
        	 // sync. Updates and uppercase statements run at once.
        	 if (sql.trim().startsWith("insert") || sql.trim().startsWith("delete")) {
        		 if (ha.isSyncing()) {
        			 // if HA sync is in progress, wait for it to complete before updating
        			 RMLog.log.info(this,"update():wait", "Waiting for HA sync to complete: " + sql);
        			 ha.waitForSyncComplete();
        			 RMLog.log.info(this,"update():done", "HA sync is now complete; process updates: " + sql);
        		 }
        	 }
     }
      
     int numUpdated = -1;
     PreparedStatement ps = null;
     try {
    	 ps = this.reference.getConnection().prepareStatement(sql);
         setupPreparedStatementInserts(ps, obj);
         // This runs before executeUpdate, so an index in sensitiveInserts outside obj throws
         // ArrayIndexOutOfBoundsException and the update never executes.
         String valueString = buildTraceValues(obj, sensitiveInserts);
         StringBuilder debugText = new StringBuilder("Issuing SQL statement");
         if( threadName != null )
        	 debugText.append(" on behalf of '").append(threadName).append("'");
        debugText.append( ": ").append( sql ).append( " " ).append( valueString );
         RMLog.log.debug(this, "update()", debugText.toString());
     	 numUpdated = ps.executeUpdate();
     } catch (SQLException sqle) {
     	 RMLog.log.debug(this,"update()", "SQL exception with SQL statement: " + sql);
         throw handleSQLException(sqle);
     } catch (RuntimeException e) {
 		    RMLog.log.debug(this,"update()", "Exception: " + e.getMessage() + " on SQL statement " + sql);
 		    throw e;
     } finally {
         try {
             if (ps != null) {
                 ps.close();
             }
         } catch (SQLException e) {
         }
     }

     // If we are auto-committing the update, send the sql to all active HA replicas.
     // Otherwise we will do auto-batching based on this transaction's updates.
     if (haUpdate && (ha != null) && ha.isActive()) {
         SqlStatement sqlStmnt = new SqlStatement(sql, obj);
         if (isAutoCommit()) {
        	 ha.sendUpdateDbCmd(new DbUpdateMsg(new SqlStatement[] { sqlStmnt }));
         }
         else {
        	 // Buffered statements are sent as one transaction by commit() and dropped by
        	 // rollback().
        	 this.reference.addSql(sqlStmnt);
         }
     }
     
     return( numUpdated );
  }
  
  private String buildTraceValues( Object[] obj, int[] sensitiveInserts )
  {
      String valueString = null;
      if( null != obj )
      {
          // The masking works on a shallow copy, so the caller's array, which is later sent to HA
          // replicas, keeps the real values.
          Object[] traceObjs = obj.clone();
          if( sensitiveInserts != null )
          {
              for( int index : sensitiveInserts )
                  traceObjs[index] = "xxxx";
          }
          // deepToString also prints the contents of nested arrays, such as byte[] values.
          valueString = Arrays.deepToString(traceObjs);
      }
      else
          valueString = "null";
      
      return valueString;
  }
    
    /**
     * Method to execute a SQL statement on the db connection.
     * 
     * @param sql      The SQL statement to be executed on the db
     * @param obj      Any parameters used for the insert of data into the SQL
     * 
     *  @exception CSMDBException Thrown if the execution failed.
     */
    final protected boolean execute(String sql, Object[] obj) throws CSMDBException {
        
        if( this.reference.getConnection() == null )
            throw new NoDBConnectionException( "There is no connection with the db" );
        
        PreparedStatement ps = null;
        try   
        {
            ps = this.reference.getConnection().prepareStatement( sql );
            setupPreparedStatementInserts(ps, obj);
        	// If the statement yields a ResultSet, it cannot be read, because the statement is
        	// closed in the finally block. Unlike update(), this neither records the SQL string
        	// nor replicates to HA.
        	return ps.execute();
        } catch (SQLException sqle)
        {
        	RMLog.log.debug(this,"execute()", "SQL exception with SQL statement: " + sql);
            throw handleSQLException(sqle);
        }
        finally
        {
            try
            {
                if (ps != null)
                    ps.close();
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Method for performing a SQL query on the DB.
     *
     * @param sqlQuery The SQL query to execute on the RM db.
     * @throws CSMDBException Thrown if there is a problem with the DB
     */
    final public ResultSet query(String sqlQuery) throws CSMDBException
    {
        return query(sqlQuery, null);
    }
    
    /**
     * Holds only the statement behind the most recent query() result. It is kept open so that
     * ResultSet stays readable.
     */
    private Statement statement = null;
    
    /**
     * Used for querying a SQL statement to the db.
     * 
     * @param sqlQuery The query to issue to the db.
     * 
     * @exception CSMDBException Thrown if there was an issue querying
     *    the db.
     */
    final public ResultSet query(String sqlQuery, Object[] obj) throws CSMDBException {
        if (this.reference.getConnection() == null) {
            throw new NoDBConnectionException("There is no connection with the db");
        }
        this.reference.setSqlString(sqlQuery);
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
        	ps = this.reference.getConnection().prepareStatement(sqlQuery); 
            setupPreparedStatementInserts(ps, obj);
            rs = ps.executeQuery(); 
            // Closing the previous statement also closes any ResultSet it produced, so a ResultSet
            // returned by an earlier query() on this handler becomes unusable once the next
            // query() succeeds.
            if (statement != null) {
            	try {
            		statement.close();
            	} catch (Throwable e) {
            	}
            }
            statement = ps;
        } catch (SQLException sqle) {
        	if (ps != null) {
        		try {
        			ps.close();
        		} catch (Throwable e) {
        		}
        	}
        	if (RMLog.log.isDebug()) {
        		RMLog.log.debug(this, "query(String,Object[])", "SQL Query: " + sqlQuery + ", obj.length=" + ((obj != null) ? Integer.toString(obj.length) : "null"));
        	}
            throw handleSQLException(sqle);
        }
        return rs;
    }
    
    /**
     * This uses no inserts and traces entry and exit.
     */
    final public <T> List<T> massiveQuery(String sqlQuery, IMassiveQueryHelper<T> queryHelper) throws CSMDBException {
    	return massiveQuery(sqlQuery, queryHelper, null, true);
    }
    
    static public String removeRowNumberFromSQL(String sql) {
    	// The () is an empty regex group rather than literal parentheses, so the SQL parentheses
    	// are matched by the reluctant .*?, which stops at the first whitespace-plus-rn word. For
    	// example, "select a, row_number() over (order by a) as rn from t" becomes "select a from
    	// t".
    	String newSQL = sql.replaceFirst(",\\s*row_number().*?\\s+rn\\b", "");
    	return newSQL;
    }
     
    /**
     * Helper method used to issue a massive query to the RM DB.  On DB2 (not
     * z/OS) the query is run in pages of rows, selected by the "rn" row number
     * column of the query, until no more rows are returned.  On other
     * databases the query is run once.
     * 
     * @param sqlQuery  The query string to be used.
     * @param queryHelper  A helper object which is used to build 
     * the appropriate objects from the db data.
     * @return List<T>  The data from the db.
     * @throws CSMDBException Thrown if there was an issue querying the db.
     */
    final public <T> List<T> massiveQuery(String sqlQuery, IMassiveQueryHelper<T> queryHelper, Object[] inserts) throws CSMDBException {
    	return massiveQuery(sqlQuery, queryHelper, inserts, true);
    }
    
    final public <T> List<T> massiveQuery(String sqlQuery, IMassiveQueryHelper<T> queryHelper, Object[] inserts, boolean trace) throws CSMDBException {
    	
        if( RMLog.log.isDebug() && trace )
            RMLog.log.entry(this, "massiveQuery()", "Entering with sqlQuery: " + sqlQuery);
        
        List<T> objectList = new ArrayList<T>();
        
        ResultSet rs = null;
        int count = 0;
        
        int startRow = 1, endRow = MAX_MASSIVE_QUERY_ROWS; 
        boolean invokeQuery = true;
        try {
        	// Paging applies only to DB2 that is not on z/OS. Otherwise the query runs once, and
        	// it need not contain an rn column.
        	if (!DBService.isDB2() || DBService.isZOS()) {
        		// don't do the subquery. just run query
 	        	rs = query(sqlQuery, inserts);
		        while( rs.next() )
		        {
		            // A null from buildObject drops that row, but the row is still counted in the
		            // exit trace.
		            T obj = queryHelper.buildObject(rs);
		            if( obj != null )
		                objectList.add(obj);
		            count++;
		        }
		        
		        if( rs != null ) {
		            try {
		                rs.close();
		            } catch (SQLException sqle) {
		            	RMLog.log.exception(this, "massiveQuery() - ResultSet.close()", sqle);
		            }
		        }
        	} else {
	        	while (invokeQuery) {
	        		// Each page re-runs the whole query and keeps only rows whose rn falls in the
	        		// range. The rn numbering must therefore come out the same on every run, or
	        		// pages can overlap or skip rows. The inserts are bound again for every page.
	        		String query = "with objs as (" + sqlQuery + ") " + 
	                    "select * from objs where rn between " + startRow + " and " + endRow +
	                    " order by rn";
	            	
					rs = query(query, inserts);
					
					// Paging stops on the first page that returns no rows, so one extra query
					// always runs after the last filled page.
					invokeQuery = false;
					
					if (rs != null) {
				        while( rs.next() )
				        {
				        	invokeQuery = true;
				            T obj = queryHelper.buildObject(rs);
				            if( obj != null )
				                objectList.add(obj);
				            count++;
				        }
				        
				        startRow = endRow + 1;
				        endRow = endRow + MAX_MASSIVE_QUERY_ROWS + 1;
				        
				        if( rs != null ) {
				            try {
				                rs.close();
				            } catch (SQLException sqle) {
				            	RMLog.log.exception(this, "massiveQuery() - ResultSet.close()", sqle);
				            }
				        }			        
					} else
						return objectList;
	        	}
        	}
        } catch (SQLException sqle) {
        	RMLog.log.debug(this,"massiveQuery()", "SQL exception with SQL statement: " + sqlQuery);
        	RMLog.log.exception(this, "massiveQuery() - SQLException", sqle);
            throw handleSQLException(sqle);
        } 
        finally
        {
            if( rs != null )
            {
            	try
            	{
            		rs.close();
            	} catch (SQLException sqle)
            	{
            		RMLog.log.exception(this, "massiveQuery() - finally - ResultSet.close()", sqle);
            	}
            }
        }
        
        if( RMLog.log.isDebug() && trace )
            RMLog.log.exit(this, "massiveQuery()", "Exiting with " + count + " objects");
        
        return objectList;
    }

    /**
     * Used to set up the ? values in the PreparedStatement.
     * 
     * @param ps
     * @param obj
     * @throws SQLException 
     * @throws UnsupportedOperationException
     */
    static final public void setupPreparedStatementInserts( PreparedStatement ps, Object[] obj ) throws SQLException { 
        
        if( obj == null )
            return;
        
        ParameterMetaData meta=null;
        // Parameter indexes are 1-based, so obj[0] binds the first ? in the SQL.
        for( int i = 0; i < obj.length; i++ )
        {
            if( obj[i] instanceof Integer )
                ps.setInt( i + 1, ((Integer)obj[i]).intValue() );
            else if( obj[i] instanceof String )
                ps.setString( i + 1, (String)obj[i] );
            else if( obj[i] instanceof Timestamp )
                ps.setTimestamp( i + 1, (Timestamp) obj[i] );
            else if( obj[i] instanceof Date )
                ps.setDate(i + 1, (Date)obj[i]);
            else if( obj[i] instanceof Long )
                ps.setLong( i + 1, ((Long) obj[i]).longValue() );
            else if (obj[i] instanceof Boolean)
            {
                ps.setBoolean(i + 1, ((Boolean)obj[i]).booleanValue());
            }
            else if (obj[i] instanceof java.io.Serializable) 
            {
                ps.setBytes(i + 1, DBUtility.objectToByteArray(obj[i]));	
            }
            else if (obj[i] != null)
                throw new UnsupportedOperationException(
                        "obj[" + i + "] is an invalid class type of " +
                        obj[i].getClass().getName());
            else
        	{
        	    // A null value is bound with the SQL type that the driver reports for that
        	    // parameter, so this needs driver support for parameter metadata.
        	    meta = ps.getParameterMetaData();
        	    int col = i + 1;
        	    ps.setNull( i + 1, meta.getParameterType(col));
        	}
        }
        
    }
    
    /**
     * Close the connections and db connection.
     * 
     * @exception CSMDBException  Thrown if the close didn't 
     *    complete.
     */
    public void close() throws CSMDBException {
        this.reference.close();
    }
    
    /**
     * Set the auto commit state on the connection
     * @param value
     * @throws CSMDBException
     */
    private final void setConnectionsAutoCommit(boolean value) throws CSMDBException {
        if (this.reference.getConnection() == null) {
            throw new NoDBConnectionException("There is no connection with the db");
        }
        try {
           this.reference.getConnection().setAutoCommit(value);
        } catch (SQLException sqle) {
            throw handleSQLException(sqle);
        }
    }

    /**
     * Commits all activity on the db connection since it was placed in the "non" auto-
     * commit mode.
     * 
     * @exception CSMDBException Thrown if commit failed.
     */
    private final void commitConnections() throws CSMDBException {
        if (this.reference.getConnection() == null) {
            throw new NoDBConnectionException("There is no connection with the db");
        }
        try {
            // The local commit must succeed before anything is replicated. If it throws, the
            // buffered statements stay in the list.
            this.reference.getConnection().commit();
        } catch (SQLException sqle) {
            throw handleSQLException(sqle);
        }
        
        // If we are not in auto-commit mode, send all the transaction updates to all active replicas
        if (!isAutoCommit()) {
            Vector<SqlStatement> tranSqlStatementList = reference.getTranSqlStatementList();
        	SqlStatement[] sqlStmts;
        	// The list is copied and cleared while its lock is held, and the send happens outside
        	// the lock. An empty list sends nothing.
        	synchronized (tranSqlStatementList) {
        		int arrLen = tranSqlStatementList.size();
				if (arrLen == 0) {
					return;
		        }
		        sqlStmts = tranSqlStatementList.toArray(new SqlStatement[arrLen]);
		        tranSqlStatementList.clear();
        	}
			HaManager ha = CSM.getHaManager();
        	if (ha != null) {
        		ha.sendUpdateDbCmd(new DbTransaction(new DbUpdateMsg[] {new DbUpdateMsg(sqlStmts)}));
        	}
        }
    }

    /**
     * Rollsback all activity on the db connection since it was placed in the "non" auto-
     * commit mode.
     * 
     * @exception CSMDBException Thrown if rollback failed.
     */
    private final void rollbackConnections() throws CSMDBException {
        if (this.reference.getConnection() == null) {
            throw new NoDBConnectionException("There is no connection with the db");
        }
        try {
            this.reference.getConnection().rollback();
        } catch (SQLException sqle) {
            throw handleSQLException(sqle);
        }
        
        // If we are not in auto-commit mode, clear all the transaction updates
        if (!isAutoCommit()) {
    		// Only the replication buffer is cleared. Statements already sent in auto-commit mode
    		// are not recalled.
    		this.reference.getTranSqlStatementList().clear();
        }
    }

    /** 
     * Maps the SQLException to a CSMDBException
     * 
     * @param sqle The SQLException to be mapped.
     * @return CSMDBException The mapped CSMDBException.  If no mapping
     *      was found, an UnsupportedDatabaseException will be returned.
     */
    protected final static CSMDBException handleSQLException(SQLException sqle) {
        String method = "handleSQLException";
        String className = "DBCmdHandler";
        
        // A null exception, a null SQLState, or an unmatched state all map to
        // UnsupportedDatabaseException.
        if( sqle == null )
            return new UnsupportedDatabaseException( "The SQLException was null" );
        
        if( sqle.getSQLState() != null ) {
        	
        	RMLog.log.debug(className, method, "SQLState = " + sqle.getSQLState());

            // map the duplicate key error
            if( sqle.getSQLState().equalsIgnoreCase("23505")) {
                return new DuplicateKeyException(sqle.getMessage(), sqle);
            }
            
            // map the duplicate object error
            if( sqle.getSQLState().equalsIgnoreCase("42710")) {
                return new DuplicateObjectException( sqle.getMessage(), sqle);
            } 
                
            // map the object not found error
            if( sqle.getSQLState().equalsIgnoreCase("42704") || 
                sqle.getSQLState().equalsIgnoreCase("42S02") ||
                sqle.getSQLState().equalsIgnoreCase("42X05") ) {
            	RMLog.log.exception(className, method, sqle);          	
                return new UndefinedObjectException( sqle.getMessage(), sqle);
            } 
            
            // map the deadlock exception
            if( sqle.getSQLState().equalsIgnoreCase("40001")) {
            	RMLog.log.exception(className, method, sqle);          	
                return new DeadlockException( sqle.getMessage(), sqle);
            }
            
            // map the deadlock exception
            if( sqle.getSQLState().equalsIgnoreCase("57033")) {
            	RMLog.log.exception(className, method, sqle);               	
                return new DeadlockException( sqle.getMessage(), sqle);
            }
            
            // Map the Derby "lock held" error onto DeadlockException
            if (sqle.getSQLState().equalsIgnoreCase("40XL1")) {
            	RMLog.log.exception(className, method, sqle);
            	return new DeadlockException(sqle.getMessage(), sqle);
            }
            
            // Map the XSLA errors
            if (sqle.getSQLState().startsWith("XSLA")) {
            	RMLog.log.exception(className, method, sqle);
            	// Check for specific programming errors 
            	Throwable t = sqle.getCause();
            	if (t instanceof SQLException) {
            		SQLException cause = (SQLException)t;
            		if ((cause.getSQLState() != null) && cause.getSQLState().equalsIgnoreCase("XSLA4")) {
            			RMLog.log.message(className, method, "IWNR1908E");
            		} else {
            			RMLog.log.message(className, method, "IWNR1909E", new String[]{cause.getSQLState()});
            		}
            	} else {
            		RMLog.log.message(className, method, "IWNR1909E", new String[]{sqle.getSQLState()});
            	}
        		return new UnsupportedDatabaseException(sqle);
            }
 
            RMLog.log.debug(className, method, "Unsupported SQL State: " + sqle.getSQLState());
        }
        
        // Just throw an unsupported db exception
        RMLog.log.exception( className, method, sqle );          	
        return new UnsupportedDatabaseException( sqle);
    }

}
