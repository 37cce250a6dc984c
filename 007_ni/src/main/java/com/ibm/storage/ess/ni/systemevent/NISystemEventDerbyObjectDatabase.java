/*
 * Keeps system events in an embedded Derby database. Table T_SYSTEM_EVENT stores each event object
 * in a Java user-defined type column, next to indexed copies of its ID, type, severity, resource
 * text and timestamps. When dual HMCs are configured, a second table, T_SYSTEM_EVENT_EVENT,
 * records for each event ID whether it was created, expired or had its severity changed. open must
 * run first: it checks or rebuilds the schema, prepares the shared statements and loads the row
 * count into dbEventCount, which inserts and deletes then keep current. Reads overlay the
 * severity, deactivation flag and update time from their columns onto the stored object, because
 * updates change only those columns. Most public operations hold one ReentrantLock, so calls that
 * nest inside one another do not block themselves.
 */
package com.ibm.storage.ess.ni.systemevent;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.NIManagementCommandAgent;
import com.ibm.storage.ess.ni.application.event.extensions.NISystemEventCreatedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NISystemEventExpiredEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NISystemEventSeverityChangedEvent;
import com.ibm.storage.ess.ni.application.resource.NIGroupedSystemEvent;
import com.ibm.storage.ess.ni.application.resource.NISystemEvent;
import com.ibm.storage.ess.ni.event.extensions.NISystemEventCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NISystemEventEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NISystemEventExpiredEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NISystemEventSeverityChangedEventImpl;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NISystemEventID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterMetaData;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;
import com.ibm.storage.ess.ni.util.NIDerbyDatabase;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

public class NISystemEventDerbyObjectDatabase extends NIDerbyDatabase implements
		NISystemEventDatabase {
	private static Logger logger = NILoggerFactory
			.getLogger(NISystemEventDerbyObjectDatabase.class);
	/**
	 * Used only to format the last update time written to the update log messages.
	 */
	private static final SimpleDateFormat dateFormatter = new SimpleDateFormat(
			"yyyy/MM/dd'T'HH:mm:ss");

	private static final SimpleDateFormat sdf = new SimpleDateFormat(
	"yyyy-MM-dd HH:mm:ss SSS");
	
	/**
	 * Combined with DB_DIR by getDBFullName to form the database location.
	 */
	private static final String DB_NAME = "SYSTEM_EVENT_CACHE_DB";
	// File the events are written to by creatEvtFileFromDB
	private static String EVT_FILE_PATH = "/var/essni/logs/niSystemEventFile";
	// Touch file marking that the event tables are kept as they are
	private static String EVT_PERSIST_FILE = "/opt/essni/db2j_system/eventdbpersist";
	
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	private static final long ONE_DAY = 24L * 60L * 60L * 1000L;
	/**
	 * Seven days in milliseconds: 7 * 86,400,000 = 604,800,000.
	 */
	private static long EXP_PERIOD = 7L * ONE_DAY;
	// Maximum number of events kept in the database
	private static int LIMITATION_NUM = 50000;

	/**
	 * Old severity given to rebuilt severity-changed events, because T_SYSTEM_EVENT_EVENT stores
	 * only the event ID and a kind code, not the severity before the change.
	 */
	private static final int UNKNOWN = -1;

	/**
	 * Kind codes written to the TYPE column of T_SYSTEM_EVENT_EVENT by addSystemEventEvent and
	 * switched on when those rows are read back.
	 */
	private static final int SYSTEM_EVENT_CREATED_EVENT = 1;
	private static final int SYSTEM_EVENT_EXPIRED_EVENT = 2;
	private static final int SYSTEM_EVENT_SEVERITY_CHANGED_EVENT = 3;

	/**
	 * May be null, in which case getDBFullName uses the bare name. The two values are joined
	 * directly, so any path separator must already be part of the property value.
	 */
	private static final String DB_DIR = System
			.getProperty("db2j.system.home");
	
	/**
	 * Prepared once in open and reused by every call under the lock. JDBC parameters persist
	 * between executions, so each user sets every placeholder before executing. psInsert and
	 * psUpdate can be replaced by a freshly prepared copy when clearing a batch fails.
	 */
	private PreparedStatement psInsert;
	private PreparedStatement psQueryByID;
	private PreparedStatement psQueryRange;
	private PreparedStatement psDelete;
	private PreparedStatement psQueryAll;
	private PreparedStatement psUpdate;
	private PreparedStatement psQueryInactive;
	private PreparedStatement psQueryEventCount;
	private PreparedStatement psQueryEvt2Dlt;
	private PreparedStatement psQueryEvt2DltByTime;
	private PreparedStatement psHasNewerSE;
	private PreparedStatement psHasNewerLocalAuthPolicyResetSE;
	private PreparedStatement psQueryNewerSEWithSev;
	private PreparedStatement psQueryNewerSE;
	
	/**
	 * Prepared only when dual HMCs are configured at open time; otherwise they stay null.
	 * closeStatement skips nulls, so close needs no special case for them.
	 */
	private PreparedStatement psQuerySEEByID;
	private PreparedStatement psQuerySEEAll;
	private PreparedStatement psQuerySEERange;
	private PreparedStatement psSEEDelete;
	private PreparedStatement psSEEInsert;
	private PreparedStatement psQueryDuplicateEvents;
	private PreparedStatement psQuerySpecificTypeEvts;
	
	/**
	 * Caches, by pending event type, the statements setInactive builds for types that have extra
	 * inactive types. It is recreated on each open, and close closes every statement it holds.
	 */
	private Map<Integer, PreparedStatement> psQueryInactiveMap;

	/**
	 * Matched against a display ID in matchSpecialCondition. When any of these patterns matches
	 * and a stored resource starts with that display ID, the resource is treated as a child of it.
	 */
	private static final String HA_CARD_PATTERN = ".{2}\\d-R\\dRBY\\dRHA\\d+$";
	private static final String STORAGE_ENCLOSURE_PATTERN = ".{2}\\d-R\\dFSE\\d+F$";
	private static final String STORAGE_ENCLOSURE_BH_PATTERN = ".{2}\\d-R\\dFBH\\d+F$";
	private static final String STORAGE_ENCLOSURE_TP_PATTERN = ".{2}\\d-R\\dFTPSE\\d+F$";
	private static final String PCIE_PCN_CARD_PATTERN = ".{2}\\d-R\\dRBY\\dRPC2+$";

	/**
	 * Cached row count of T_SYSTEM_EVENT. open sets it from count(*), successful inserts increment
	 * it, and removeSystemEvent subtracts the number of rows it deleted. getSystemEventCount
	 * returns it without querying.
	 */
	private int dbEventCount = 0;
	/**
	 * Reentrant, so a method holding it can call other locking methods of this class, such as
	 * setInactive calling updateSystemEvent. lockDataBase lets outside callers hold it across
	 * several calls.
	 */
	private Lock lock = new ReentrantLock();

	/**
	 * Event types that the insert methods skip without writing a row. It is filled in open, so
	 * inserts depend on open having run first.
	 */
	private List<Integer> hiddenEvents;

	/**
	 * Opens the connection through the base class and, only if that succeeds, makes the schema
	 * current and prepares the statements. Whenever a table holds the old layout, both tables are
	 * dropped and recreated. Without the touch file, rows left by an earlier run are deleted.
	 * Returns false when preparing the schema or statements throws. The whole sequence runs under
	 * the lock, so no other call can see half-prepared statements.
	 */
	@Override
	public boolean open() {
		lock.lock();
		try {
			boolean value = super.open();

			if (value) {
				ResultSet hasTable = null;
				try {

					// Rebuilt on every open; addSystemEvent and addSystemEvents consult it before
					// each insert.
					hiddenEvents = new ArrayList<Integer>();
					hiddenEvents.add(Integer.valueOf(151));
					
					// we first check whether there's already a table for this
					// type.
					DatabaseMetaData dbMeta = connection.getMetaData();
					// Collects every table name into a set, which decides below between creating,
					// rebuilding or clearing the tables.
					hasTable = dbMeta.getTables(null, null, null,
							new String[] { "TABLE" });
					HashSet<String> tableSet = new HashSet<String>();
					while (hasTable.next()) {
						tableSet.add(hasTable.getString("TABLE_NAME"));
					}

					// If the touch file is missing, the existing tables are cleared below.
					File persistFile = new File(EVT_PERSIST_FILE);
					
					// A missing event table is created, and the touch file is created too, so the
					// next open keeps the new rows instead of clearing them.
					if (!tableSet.contains("T_SYSTEM_EVENT")) {
						logger.debug_general("T_SYSTEM_EVENT doesn't exist, create it");
						createSystemEventTable();
						// create the touch file so that the new tables are not cleared
						// the next time the database is opened.
						persistFile.createNewFile();
					} else {

						// A T_SYSTEM_EVENT without a RESOURCE column has the old layout.
						// resourceColName stays null when getColumns returns no row, and that null
						// triggers the rebuild.
						hasTable = dbMeta.getColumns(null, null,
								"T_SYSTEM_EVENT", "RESOURCE");
						String resourceColName = null;
						while (hasTable.next()) {
							resourceColName = hasTable
									.getString("COLUMN_NAME");
						}
						if (resourceColName == null) {
							// Dropped only when it exists, because DROP TABLE on a missing table
							// throws and would abort the rebuild.
							if (tableSet.contains("T_SYSTEM_EVENT_EVENT")) {
								logger.debug_general("Database is created before R7.5. Drop event event table");
								dropSystemEventEventTable();
							}
							logger.debug_general("Database is created before R7.5. Drop event table");
							// dropSystemEventTable also drops the NISYSTEMEVENTIMPL type, so
							// createSystemEventTable can register it again. Every row of the old
							// table is lost.
							dropSystemEventTable();
							logger.debug_general("T_SYSTEM_EVENT doesn't exist, create it");
							createSystemEventTable();
							// tableSet still lists the event-event table after it was dropped, so
							// the dual-HMC block further down would skip creating it. It is
							// recreated here instead, but only under dual HMCs; otherwise it stays
							// dropped.
							if (tableSet.contains("T_SYSTEM_EVENT_EVENT") && NIManagementCommandAgent
									.dualHMCsConfigured()) {
								logger.debug_general("T_SYSTEM_EVENT_EVENT doesn't exist, create it");
								createSystemEventEventTable();							
							}
						}
						// if the touch file doesn't exist, the tables might
						// contain outdated events, so all of them are removed
						// to get a clean status.
						if (!persistFile.exists()) {
							Statement st = null;
							try {
								// After a rebuild, resourceColName is null and the fresh tables
								// are already empty, so only the deletes are skipped. The touch
								// file is still created.
								if (resourceColName != null) {
									logger.debug_general("Clear event table");
									st = connection.createStatement();
									String doSql = "delete from T_SYSTEM_EVENT";
									st.execute(doSql);
									// Each change is committed explicitly right after it runs, as
									// throughout this class.
									connection.commit();
									if (NIManagementCommandAgent
											.dualHMCsConfigured() && tableSet.contains("T_SYSTEM_EVENT_EVENT")) {
										logger.debug_general("Clear system event event table");
										doSql = "delete from T_SYSTEM_EVENT_EVENT";
										// The first statement is closed before the variable is
										// reused, so only one statement is open at a time.
										closeStatement(st);
										st = connection.createStatement();
										st.execute(doSql);
										connection.commit();
									}
								}
								// Once this file exists, later opens keep the stored events.
								persistFile.createNewFile();
								logger.debug_general("create touch file /opt/essni/db2j_system/eventdbpersist");
							} catch (IOException e) {
								logger.warning("Fail to create touch file for database, the database might be removed"
										+ "in next code upgrade");
								logger.throwable(e);
							}catch (Exception e) {
								logger.warning("Failed to delete old table.");
								logger.throwable(e);
							} finally {
								closeStatement(st);
							}
						}
					}

					// Prepared only after the schema is final, because preparing against a table
					// that is missing or about to be dropped would fail.
					psQueryByID = connection
							.prepareStatement("select EVENT, SEVERITY, AUTODEACTIVATED, LASTUPDATEDTIMETAG "
									+ "from T_SYSTEM_EVENT where EVENTID = ?");
					// Returns rows with ID strictly above the first parameter, in ascending order,
					// up to the second parameter in count; used by getSystemEvents(startId, num).
					psQueryRange = connection
							.prepareStatement("select EVENT, SEVERITY, AUTODEACTIVATED, LASTUPDATEDTIMETAG from T_SYSTEM_EVENT "
									+ "where EVENTID > ? order by EVENTID FETCH FIRST ? ROWS ONLY");
					psQueryAll = connection
							.prepareStatement("select EVENT, SEVERITY, AUTODEACTIVATED, LASTUPDATEDTIMETAG from T_SYSTEM_EVENT "
									+ "order by EVENTID");
					psInsert = connection
							.prepareStatement("insert into T_SYSTEM_EVENT (EVENTID, TYPE, SEVERITY, AUTODEACTIVATED, RESOURCE, TIMETAG, LASTUPDATEDTIMETAG, EVENT) "
									+ "values (?, ?, ?, ?, ?, ?, ?, ?)");
					psDelete = connection
							.prepareStatement("delete from T_SYSTEM_EVENT where EVENTID = ?");
					psUpdate = connection
							.prepareStatement("update T_SYSTEM_EVENT set SEVERITY = ?, AUTODEACTIVATED = ?, LASTUPDATEDTIMETAG = ? where EVENTID = ?");
					// Parameters are two severities, the AUTODEACTIVATED flag and a type.
					// setInactive binds 3, 2, 0 and the pending type.
					psQueryInactive = connection
							.prepareStatement("select EVENTID, SEVERITY, TYPE, RESOURCE from T_SYSTEM_EVENT where "
									+ "(SEVERITY = ? or SEVERITY = ?) and AUTODEACTIVATED = ? and TYPE = ?");
					psQueryEventCount = connection
							.prepareStatement("select count(*) from T_SYSTEM_EVENT");
					// A scrollable read-only query by one severity, oldest TIMETAG first.
					// getToDeleteEvent binds it in turn to severities 0, 2 and 3.
					psQueryEvt2Dlt = connection
							.prepareStatement(
									"select EVENTID, TYPE from T_SYSTEM_EVENT where "
											+ "(SEVERITY = ? ) "
											+ "order by TIMETAG",
									ResultSet.TYPE_SCROLL_SENSITIVE,
									ResultSet.CONCUR_READ_ONLY);

					// Three severities, oldest first; getToDeleteEvent binds 1, 4 and 5.
					psQueryEvt2DltByTime = connection
							.prepareStatement("select EVENTID, TYPE, SEVERITY from T_SYSTEM_EVENT where "
									+ "(SEVERITY = ? or SEVERITY = ? or SEVERITY = ?) "
									+ "order by TIMETAG ASC");

					// Newest first, so isDuplicateEvent meets the latest events of a type first.
					psQueryDuplicateEvents = connection
							.prepareStatement("select EVENT from T_SYSTEM_EVENT where TYPE = ? "
									+ "order by TIMETAG desc");

					psQuerySpecificTypeEvts = connection
							.prepareStatement("select EVENT, SEVERITY from T_SYSTEM_EVENT where TYPE = ? "
							+ "order by TIMETAG desc");

					// Returns a row only if an event of the given type and resource has a TIMETAG
					// strictly later than the given time; callers test just for any row.
					psHasNewerSE = connection
							.prepareStatement("select 1 from T_SYSTEM_EVENT where "
									+ "TYPE = ? and RESOURCE = ? and TIMETAG > ?");

					/*
					 * Check whether there is a system event of type 65
					 * newer than the given time.
					 */
					psHasNewerLocalAuthPolicyResetSE = connection
							.prepareStatement("select 1 from T_SYSTEM_EVENT where TYPE = 65 "
									+ "and TIMETAG > ?");

					// Returns the stored objects of the given type and severity with TIMETAG
					// strictly after the given time.
					psQueryNewerSEWithSev = connection
							.prepareStatement("select EVENT from T_SYSTEM_EVENT where "
									+ "TYPE = ? and SEVERITY = ? and TIMETAG > ?");

					psQueryNewerSE = connection
							.prepareStatement("select EVENT from T_SYSTEM_EVENT where "
									+ "TYPE = ? and TIMETAG > ?");

					// Starts empty on each open; setInactive fills it lazily per event type.
					psQueryInactiveMap = new HashMap<Integer, PreparedStatement>();

					// The event-event statements exist only under dual HMCs. The table is created
					// here when missing, unless the rebuild branch above already handled it.
					if (NIManagementCommandAgent.dualHMCsConfigured()) {
						if (!tableSet.contains("T_SYSTEM_EVENT_EVENT")) {
							logger.debug_general("T_SYSTEM_EVENT_EVENT doesn't exist, create it");
							createSystemEventEventTable();
						}
						psQuerySEEByID = connection
								.prepareStatement("select * from T_SYSTEM_EVENT_EVENT where EVENTID = ?");
						psQuerySEEAll = connection
								.prepareStatement("select * from T_SYSTEM_EVENT_EVENT");
						psQuerySEERange = connection
								.prepareStatement("select * from T_SYSTEM_EVENT_EVENT order by EVENTID FETCH FIRST ? ROWS ONLY");
						psSEEDelete = connection
								.prepareStatement("delete from T_SYSTEM_EVENT_EVENT where EVENTID = ?");
						psSEEInsert = connection
								.prepareStatement("insert into T_SYSTEM_EVENT_EVENT (EVENTID, TYPE) values (?, ?)");
					}
					
					// Runs after any deletes above so freed space is reclaimed. Its errors are
					// logged inside it and do not change the result of open.
					compressDBFile();
				} catch (IOException e) {
					logger.error("Failed to create touch file, events might be deleted after next rebuild");
					logger.throwable(e);
					value = false;
				} catch (Exception e) {
					logger.error("Failed to prepare statement.");
					logger.throwable(e);
					value = false;
				} finally {
					closeResultSet(hasTable);
				}

				// Runs whenever the base open succeeded, even if the block above set value to
				// false. A failure here only logs and leaves dbEventCount unchanged.
				ResultSet rs_eventcount = null;
				try {
					rs_eventcount = psQueryEventCount.executeQuery();
					if (rs_eventcount.next()) {
						dbEventCount = rs_eventcount.getInt(1);
						logger.debug_general("Event count =  " + dbEventCount);
					}
				} catch (Exception e) {
					logger.error("Failed to get event count.");
					logger.throwable(e);
				} finally {
					closeResultSet(rs_eventcount);
				}

			}
			return value;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Calls Derby's SYSCS_UTIL.SYSCS_COMPRESS_TABLE on schema APP to give unused space back to the
	 * file system, first for T_SYSTEM_EVENT and, under dual HMCs, for T_SYSTEM_EVENT_EVENT. The
	 * last argument, 0, keeps sequential mode off. It takes no lock itself; open calls it while
	 * holding the lock. Failures are logged and not rethrown.
	 */
	@Override
	public void compressDBFile() {

		PreparedStatement compressTableStmt = null;
		try {

			// Compress the table
			String compressStmt = "call SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP', 'T_SYSTEM_EVENT', 0)";
			compressTableStmt = connection.prepareStatement(compressStmt);
			compressTableStmt.execute();
			connection.commit();
			
			if (NIManagementCommandAgent.dualHMCsConfigured()) {
				compressStmt = "call SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP', 'T_SYSTEM_EVENT_EVENT', 0)";
				// The first statement is closed before its variable is pointed at the second, so
				// it is not left open.
				closeStatement(compressTableStmt);
				compressTableStmt = connection.prepareStatement(compressStmt);
				compressTableStmt.execute();
				connection.commit();
			}
			
		} catch (Exception e) {
			logger.error("Failed to compress DB file.");
			logger.throwable(e);
		} finally {
			closeStatement(compressTableStmt);
		}

	}

	/**
	 * Closes every shared prepared statement, including those cached in psQueryInactiveMap, then
	 * closes the connection through the base class, all under the lock so no query is running.
	 * Null statements, such as the event-event ones without dual HMCs, are skipped by
	 * closeStatement.
	 */
	@Override
	public void close() {
		lock.lock();
		try {
			closeStatement(psQueryByID);
			closeStatement(psQueryRange);
			closeStatement(psQueryAll);
			closeStatement(psInsert);
			closeStatement(psDelete);
			closeStatement(psUpdate);
			closeStatement(psQueryInactive);
			closeStatement(psQuerySEEByID);
			closeStatement(psQuerySEEAll);
			closeStatement(psSEEDelete);
			closeStatement(psSEEInsert);
			closeStatement(psQuerySEERange);
			closeStatement(psQueryEvt2Dlt);
			closeStatement(psQueryEvt2DltByTime);
			closeStatement(psQueryEventCount);
			closeStatement(psQueryDuplicateEvents);
			closeStatement(psQuerySpecificTypeEvts);
			closeStatement(psHasNewerSE);
			closeStatement(psHasNewerLocalAuthPolicyResetSE);
			closeStatement(psQueryNewerSEWithSev);
			closeStatement(psQueryNewerSE);
			// The map is null if open never got as far as creating it.
			if (psQueryInactiveMap != null) {
				for (PreparedStatement psInactive : psQueryInactiveMap.values()) {
					closeStatement(psInactive);
				}
			}
			super.close();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Inserts one event and returns 0 on success or on a skipped hidden type, 2 when the event
	 * number is -1, or the negative error code on a database failure. A null ID throws
	 * NullPointerException to the caller, and the finally block still releases the lock.
	 */
	@Override
	public int addSystemEvent(NISystemEventImpl event) {
		lock.lock();
		try {
			if (event.getID() == null) {
				throw new NullPointerException(
						"System Event ID could not be null.");
			}

			// An event number of -1 is refused before any database work, with result 2.
			if (event.getID().getEventNumber() == -1) {
				logger.debug_general("Failed to insert record ["
						+ event);
				return 2;
			}

			try {
				// Hidden types return 0 without a row and without changing dbEventCount.
				if (!hiddenEvents.contains(event.getEventType())) {
					psInsert.setInt(1, event.getID().getEventNumber());
					psInsert.setInt(2, event.getEventType());
					psInsert.setInt(3, event.getSeverity());
					psInsert.setInt(4, event.isAutoDeactivated() ? 1 : 0);
					// RESOURCE holds the plain-text resource that lookups filter on. TIMETAG and
					// LASTUPDATEDTIMETAG both start at the event time in milliseconds. The whole
					// object goes into the user-defined EVENT column.
					psInsert.setString(5, event.getResourcePlainText());
					psInsert.setLong(6, event.getTime().getTimeInMillis());
					psInsert.setLong(7, event.getTime().getTimeInMillis());
					psInsert.setObject(8, event);
					
					psInsert.execute();
					connection.commit();
					// Counted only after the commit succeeds, so a failed insert leaves
					// dbEventCount unchanged.
					++dbEventCount;

					logger.debug_general("Added System Event [" + event);
				}
			} catch (Exception e) {
				logger.error("Failed to insert record.");
				logger.throwable(e);
				return -1099681791;
			}
			return 0;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Batch form of addSystemEvent. The result array follows the order of the input list, with 0
	 * for inserted or hidden events, 2 for rows the driver reports as failed, and the error code
	 * for every entry when the batch throws.
	 */
	@Override
	public int[] addSystemEvents(List<NISystemEventImpl> events) {
		lock.lock();
		try {
			int[] results = new int[events.size()];
			// A validation pass runs before anything is added to the batch. One null ID throws,
			// and one event number of -1 fills every result with 2 and inserts nothing.
			for (NISystemEventImpl event : events) {
				if (event.getID() == null) {
					throw new NullPointerException(
							"System Event ID could not be null.");
				}

				if (event.getID().getEventNumber() == -1) {
					logger.debug_general("Failed to insert record ["
							+ event);
					Arrays.fill(results, 2);
					return results;
				}
			}

			try {
				// Maps each batch position back to its list index, because hidden events are
				// skipped. For events [A hidden, B, C], batchIndexes is [1, 2], so batchResults[0]
				// lands in results[1]; results[0] keeps the default 0.
				List<Integer> batchIndexes = new ArrayList<Integer>();
				int eventIndex = -1;
				for (NISystemEventImpl event : events) {
					++eventIndex;
					if (!hiddenEvents.contains(event.getEventType())) {
						psInsert.setInt(1, event.getID().getEventNumber());
						psInsert.setInt(2, event.getEventType());
						psInsert.setInt(3, event.getSeverity());
						psInsert.setInt(4, event.isAutoDeactivated() ? 1 : 0);
						psInsert.setString(5, event.getResourcePlainText());
						psInsert.setLong(6, event.getTime().getTimeInMillis());
						psInsert.setLong(7, event.getTime().getTimeInMillis());
						psInsert.setObject(8, event);
						psInsert.addBatch();
						batchIndexes.add(Integer.valueOf(eventIndex));
					}
				}
				int[] batchResults = psInsert.executeBatch();
				connection.commit();

				for (int i = 0; i < batchResults.length; i++) {
					int j = batchIndexes.get(i).intValue();
					// A non-negative count or SUCCESS_NO_INFO means the row was written; any other
					// value, such as EXECUTE_FAILED, gives 2.
					if (batchResults[i] >= 0
							|| batchResults[i] == Statement.SUCCESS_NO_INFO) {
						++dbEventCount;
						logger.debug_general("Added System Event ["
								+ events.get(j));
						results[j] = 0;
					} else {
						results[j] = 2;
					}
				}
			} catch (Exception e) {
				logger.error("Failed to insert record.");
				logger.throwable(e);
				Arrays.fill(results, -1099681791);
			}
			finally {
				// The batch is cleared in every case so queued parameters from this call never run
				// with a later batch. If clearing fails, the statement is replaced by a new one
				// with the same SQL, and if that also fails psInsert becomes null.
				if (psInsert != null) {
					try {
						psInsert.clearBatch();
					} catch (SQLException e) {
						logger.error("Failed to clear batch.");
						logger.throwable(e);
						try {
							psInsert = connection
									.prepareStatement("insert into T_SYSTEM_EVENT (EVENTID, TYPE, SEVERITY, AUTODEACTIVATED, RESOURCE, TIMETAG, LASTUPDATEDTIMETAG, EVENT) "
											+ "values (?, ?, ?, ?, ?, ?, ?, ?)");
						} catch (SQLException sqle) {
							logger.error("Failed to prepare statement.");
							logger.throwable(sqle);
							psInsert = null;
						}
					}
				}
			}
			return results;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Builds a one-off query from the filters that are present and returns the matching events
	 * with their columns overlaid. since and until are inclusive bounds on TIMETAG, startID is
	 * exclusive, and decrease switches both the ID comparison and the sort to descending. On a
	 * failure it logs and returns the events read so far.
	 */
	@Override
	public List getSystemEventsRange(Calendar since, Calendar until,
			int[] severities, NISystemEventID startID, int size,
			boolean decrease) {
		lock.lock();
		try {
			List eventList = new ArrayList();

			// The clause "where 1 = 1" lets every optional filter be appended uniformly with "
			// and".
			StringBuffer buf = new StringBuffer(
					"select EVENT, SEVERITY, AUTODEACTIVATED, LASTUPDATEDTIMETAG from T_SYSTEM_EVENT where 1 = 1");
			if (startID != null) {
				buf.append(" and EVENTID");
				if (decrease) {
					buf.append(" < " + startID.getEventNumber());
				} else {
					buf.append(" > " + startID.getEventNumber());
				}
			}
			if (since != null) {
				buf.append(" and TIMETAG >= " + since.getTimeInMillis());
			}
			if (until != null) {
				buf.append(" and TIMETAG <= " + until.getTimeInMillis());
			}
			// For severities {2, 3} this appends " and ( SEVERITY = 2 or SEVERITY = 3 )". A null
			// or empty array adds no severity filter.
			if (severities != null && severities.length > 0) {
				buf.append(" and (");
				for (int i = 0; i < severities.length; ++i) {
					buf.append(" SEVERITY = " + severities[i]);
					if (i != (severities.length - 1))
						buf.append(" or");
				}
				buf.append(" )");
			}
			// return the events ordered by event ID, descending if requested
			buf.append(" order by EVENTID");
			// With decrease and startID 100, the query returns IDs below 100, highest first.
			if (decrease) {
				buf.append(" DESC");
			}

			// A size of zero or less means no row limit.
			if (size > 0) {
				buf.append(" FETCH FIRST ");
				buf.append(size);
				buf.append(" ROWS ONLY");
			}

			PreparedStatement psQuery = null;
			ResultSet rs = null;
			try {
				// This statement is prepared per call and closed in the finally block, unlike the
				// shared statements.
				psQuery = connection.prepareStatement(buf.toString());
				rs = psQuery.executeQuery();
				while (rs.next()) {
					NISystemEventImpl impl = (NISystemEventImpl) rs
							.getObject(1);
					int severity = rs.getInt(2);
					int autoDeactivated = rs.getInt(3);
					long updatedTime = rs.getLong(4);
					impl.setSeverity(severity);
					impl.setAutoDeactivated((autoDeactivated == 1));
					impl.setLastUpdatedTime(new Date(updatedTime));
					eventList.add(impl);
				}

			} catch (Exception e) {
				logger.error("Failed to fetch record.");
				logger.throwable(e);
			} finally {
				closeResultSet(rs);
				closeStatement(psQuery);
			}
			return eventList;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Shorthand for getSystemEventsRange with no start ID, no row limit and ascending order; the
	 * lock is taken inside that call.
	 */
	@Override
	public List getSystemEvents(Calendar since, Calendar until,
			int[] severities) {
		return getSystemEventsRange(since, until, severities, null, 0, false);
	}

	/**
	 * Looks up one event by number and returns it with its columns overlaid, or null when no row
	 * exists or the query fails.
	 */
	@Override
	public NISystemEventImpl getSystemEvent(NISystemEventID id) {
		lock.lock();
		try {
			ResultSet rs = null;
			try {
				psQueryByID.setInt(1, id.getEventNumber());
				rs = psQueryByID.executeQuery();
				if (rs.next()) {
					// The stored object keeps the severity it was inserted with, because
					// updateSystemEvent changes only the columns; the overlay makes the returned
					// event current.
					NISystemEventImpl impl = (NISystemEventImpl) rs.getObject(1);
					int severity = rs.getInt(2);
					int autoDeactivated = rs.getInt(3);
					long updatedTime = rs.getLong(4);
					impl.setSeverity(severity);
					impl.setAutoDeactivated((autoDeactivated == 1));
					impl.setLastUpdatedTime(new Date(updatedTime));
					return impl;
				}
			} catch (Exception e) {
				logger.error("Failed to fetch record.");
				logger.throwable(e);
			} finally {
				closeResultSet(rs);
			}
			return null;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns every stored event in ascending ID order, each with its columns overlaid. On a
	 * failure it returns the events read before it.
	 */
	@Override
	public List getSystemEvents() {
		lock.lock();
		try {
			List eventList = new ArrayList();
			ResultSet rs = null;
			try {
				rs = psQueryAll.executeQuery();
				int count = 0;
				while (rs.next()) {
					NISystemEventImpl impl = (NISystemEventImpl) rs.getObject(1);
					int severity = rs.getInt(2);
					int autoDeactivated = rs.getInt(3);
					long updatedTime = rs.getLong(4);
					impl.setSeverity(severity);
					impl.setAutoDeactivated((autoDeactivated == 1));
					impl.setLastUpdatedTime(new Date(updatedTime));
					eventList.add(impl);
					++count;
				}
			} catch (Exception e) {
				logger.error("Failed to fetch record.");
				logger.throwable(e);
			} finally {
				closeResultSet(rs);
			}
			return eventList;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns up to num events whose number is strictly greater than startId, in ascending order.
	 * The loop's count check caps the result at num, just as FETCH FIRST does in the query.
	 */
	@Override
	public List getSystemEvents(NISystemEventID startId, int num) {
		lock.lock();
		try {
			List eventList = new ArrayList();
			ResultSet rs = null;
			try {
				psQueryRange.setInt(1, startId.getEventNumber());
				psQueryRange.setInt(2, num);
				rs = psQueryRange.executeQuery();
				int count = 0;
				while (count < num && rs.next()) {
					NISystemEventImpl impl = (NISystemEventImpl) rs.getObject(1);
					int severity = rs.getInt(2);
					int autoDeactivated = rs.getInt(3);
					long updatedTime = rs.getLong(4);
					impl.setSeverity(severity);
					impl.setAutoDeactivated((autoDeactivated == 1));
					impl.setLastUpdatedTime(new Date(updatedTime));
					eventList.add(impl);
					++count;
				}
			} catch (Exception e) {
				logger.error("Failed to fetch record.");
				logger.throwable(e);
			} finally {
				closeResultSet(rs);
			}
			return eventList;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Deletes the events with the given IDs in one statement. It first selects them so the log can
	 * list any of severity 2 or 3 among them. dbEventCount drops by the number of rows actually
	 * deleted. Returns 0, or the error code when any step throws.
	 */
	@Override
	public int removeSystemEvent(NISystemEventID... ids) {
		lock.lock();
		try {
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {

				List eventList = new ArrayList();
				// Both statements share one OR list. IDs 5 and 9 give "( EVENTID = 5 or EVENTID =
				// 9 )".
				StringBuffer queryBuf = new StringBuffer(
						"select EVENT, SEVERITY, AUTODEACTIVATED, LASTUPDATEDTIMETAG from T_SYSTEM_EVENT " +
						"where ");
				StringBuffer removeBuf = new StringBuffer(
						"delete from T_SYSTEM_EVENT where ");
				queryBuf.append(" (");
				removeBuf.append(" (");
				for (int i = 0; i < ids.length; ++i) {
					removeBuf.append(" EVENTID = " + ids[i].getEventNumber());
					queryBuf.append(" EVENTID = " + ids[i].getEventNumber());
					if (i != (ids.length - 1)) {
						removeBuf.append(" or");
						queryBuf.append(" or");
					}
				}
				removeBuf.append(" )");
				queryBuf.append(" )");

				ps = connection.prepareStatement(queryBuf.toString());

				rs = ps.executeQuery();
				while (rs.next()) {
					NISystemEventImpl impl = (NISystemEventImpl) rs.getObject(1);
					int severity = rs.getInt(2);
					int autoDeactivated = rs.getInt(3);
					long updatedTime = rs.getLong(4);
					impl.setSeverity(severity);
					impl.setAutoDeactivated((autoDeactivated == 1));
					impl.setLastUpdatedTime(new Date(updatedTime));
					eventList.add(impl);
				}
				// The select statement is closed before the variable is reused for the delete.
				closeResultSet(rs);
				closeStatement(ps);
				ps = connection.prepareStatement(removeBuf.toString());

				int rc = ps.executeUpdate();
				connection.commit();
				// IDs that match no row delete nothing and leave the count unchanged.
				if (rc > 0) {
					dbEventCount -= rc;
				}

				if (eventList.size() > 0) {
					StringBuffer debugMsg = new StringBuffer();
					debugMsg
							.append("Deleted System Events containing these Error and Warning System Events:");
					debugMsg.append("\n");
					boolean isWarnOrErr = false;

					for (int i = 0; i < eventList.size(); i++) {
						// Severities 2 and 3 are the ones the log message names Error and Warning.
						if ((((NISystemEventImpl) eventList.get(i))
								.getSeverity() == 2)
								|| (((NISystemEventImpl) eventList.get(i))
										.getSeverity() == 3)) {
							debugMsg.append(" [" + eventList.get(i) + "]");
							debugMsg.append("\n");
							isWarnOrErr = true;
						}
					}
					if (isWarnOrErr) {
						logger.debug_general(debugMsg.toString());
					} else {
						logger
								.debug_general("Deleted System Events containing no Error and Warning System Events.");
					}
				} else {
					logger
							.debug_general("Failed to delete the System Events because they could not be found in the Database.");
				}
			} catch (Exception e) {
				logger.error("Failed to delete record.");
				logger.throwable(e);
				return -1099681791;
			} finally {
				closeResultSet(rs);
				closeStatement(ps);
			}
			return 0;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Sets severity, the deactivation flag and the update time (now) on the row with the given ID,
	 * leaving the stored object unchanged. Returns 0 even when no row matched, because the update
	 * count is not checked, or the error code when the update throws.
	 */
	@Override
	public int updateSystemEvent(NISystemEventID id, int severity,
			boolean autoDeactivated) {
		lock.lock();
		try {
			try {
				Date lastUpdatedTime = new Date();
				psUpdate.setInt(1, severity);
				psUpdate.setInt(2, autoDeactivated ? 1 : 0);
				psUpdate.setLong(3, lastUpdatedTime.getTime());

				psUpdate.setInt(4, id.getEventNumber());
				psUpdate.execute();
				connection.commit();

				StringBuffer updateLogMsg = new StringBuffer();
				updateLogMsg.append("System Event: ");
				updateLogMsg.append("ID: " + id + ";");
				updateLogMsg.append(" severity: " + severity + ";");
				updateLogMsg.append(" isAutoDeactivated: " + autoDeactivated
						+ ";");
				updateLogMsg.append(" LastUpdatedTime: ");
				updateLogMsg.append(dateFormatter.format(lastUpdatedTime) + ";");
				// The log line adds time zone information for the default zone at the update
				// instant.
				updateLogMsg.append(", " + NISystemEventImpl.getTimeZoneInfo(
						TimeZone.getDefault().getID(), lastUpdatedTime
								.getTime()));

				logger.debug_general("Updated System Event ["
						+ updateLogMsg.toString());
			} catch (Exception e) {
				logger.error("Failed to update record.");
				logger.throwable(e);
				return -1099681791;
			}
			return 0;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Batch form of updateSystemEvent. It takes severity and flag from each event and stamps all
	 * of them with one shared update time. Every event is batched, so batch results map directly
	 * onto list positions. Any exception, including a null ID, fills every result with the error
	 * code.
	 */
	public int[] updateSystemEvents(List<NISystemEventImpl> events) {
		lock.lock();
		try {
			int[] results = new int[events.size()];
			try {
				// The time and its formatted forms are computed once, so all rows and log lines in
				// the batch share the same value.
				Date lastUpdatedTime = new Date();
				String formattedTime = dateFormatter.format(lastUpdatedTime);
				String timeZoneInfo = NISystemEventImpl.getTimeZoneInfo(
						TimeZone.getDefault().getID(), lastUpdatedTime
								.getTime());
				for (NISystemEventImpl event : events) {
					psUpdate.setInt(1, event.getSeverity());
					psUpdate.setInt(2, event.isAutoDeactivated() ? 1 : 0);
					psUpdate.setLong(3, lastUpdatedTime.getTime());

					psUpdate.setInt(4, event.getID().getEventNumber());
					psUpdate.addBatch();
				}
				int[] batchResults = psUpdate.executeBatch();
				connection.commit();

				for (int i = 0; i < batchResults.length; i++) {
					if (batchResults[i] >= 0
							|| batchResults[i] == Statement.SUCCESS_NO_INFO) {
						StringBuffer updateLogMsg = new StringBuffer();

						NISystemEventImpl event = events.get(i);
						updateLogMsg.append("System Event: ");
						updateLogMsg.append("ID: " + event.getID() + ";");
						updateLogMsg.append(" severity: " + event.getSeverity()
								+ ";");
						updateLogMsg.append(" isAutoDeactivated: "
								+ event.isAutoDeactivated() + ";");
						updateLogMsg.append(" LastUpdatedTime: ");
						updateLogMsg.append(formattedTime + ";");
						updateLogMsg.append(", " + timeZoneInfo);

						logger.debug_general("Updated System Event ["
								+ updateLogMsg.toString());
						results[i] = 0;
					} else {
						results[i] = 2;
					}
				}
			} catch (Exception e) {
				logger.error("Failed to update record.");
				logger.throwable(e);
				Arrays.fill(results, -1099681791);
				return results;
			}
			finally {
				// The batch is cleared for the same reason as in addSystemEvents, with the same
				// fallback of re-preparing the statement or setting it to null.
				if (psUpdate != null) {
					try {
						psUpdate.clearBatch();
					} catch (SQLException e) {
						logger.error("Failed to clear batch.");
						logger.throwable(e);
						try {
							psUpdate = connection
									.prepareStatement("update T_SYSTEM_EVENT set "
											+ "SEVERITY = ?, AUTODEACTIVATED = ?, LASTUPDATEDTIMETAG = ? where EVENTID = ?");
						} catch (SQLException sqle) {
							logger.error("Failed to prepare statement.");
							logger.throwable(sqle);
							psUpdate = null;
						}
					}
				}
			}
			
			return results;
		} finally {
			lock.unlock();
		}
	}

	// Sets the matching events in rs inactive and returns the severity changed events
	private List updateEvtToInactive(ResultSet rs,
			List<NISystemEventImpl> pendingEvents) {
		lock.lock();
		try {
			// Each row from rs is compared with the pending events in order, and the first match
			// wins. A row matches on an equal resource, on matchSpecialCondition, or, for row
			// types 998 and 997, with any pending event.
			List severityChangedEvts = new ArrayList();
			try {
				while (rs != null && rs.next()) {
					int eventID = rs.getInt(1);
					int severity = rs.getInt(2);
					int type = rs.getInt(3);
					String resource = rs.getString(4);
					NISystemEventID nisID = new NISystemEventID(eventID);
					for (NISystemEventImpl event : pendingEvents) {
						boolean specialCondition = matchSpecialCondition(type,
								severity, resource, event);

						// With a null stored resource, only the special condition or types 998 and
						// 997 can match.
						if ((resource == null || !resource.equals(event
								.getResourcePlainText()))
								&& !specialCondition
								&& type != 998
								&& type != 997) {
							continue;
						}

						// Severity 3 becomes 5 and 2 becomes 4, so a row at 3 yields a change
						// event (3 to 5) and is updated to 5 with autoDeactivated true.
						int oldSeverity = severity;
						if (severity == 3) {
							severity = 5;
						} else if (severity == 2) {
							severity = 4;
						}
						
						severityChangedEvts.add(new NISystemEventSeverityChangedEventImpl(nisID, oldSeverity,
								severity, 2));

						updateSystemEvent(nisID, severity, true);
						// The break stops after the first match, so each row is updated at most
						// once and the reassigned severity is never compared again.
						break;
					}

				}
			} catch (Exception e) {
				logger.error("Failed to fetch record.");
				logger.throwable(e);
			}
			return severityChangedEvts;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Decides whether a stored row, given by its type, severity and resource, is superseded by a
	 * pending event under type-specific rules beyond an exact resource match. Pending types 65 and
	 * 283 have rules of their own. Types 231 and 235 use display-ID containment, and 231 can also
	 * match directly. Every other type returns false. It is public and takes no lock.
	 */
	public boolean matchSpecialCondition(int type, int severity,
			String resource, NISystemEventImpl event) {
		// For pending type 65, only rows of type 198 whose resource is admin or secadmin match.
		if (event.getEventType() == 65) {
			if (type == 198
					&& ("admin".equals(resource) || "secadmin"
							.equals(resource))) {
				return true;
			}
			return false;
		}

		// For pending type 283 with severity 1 and a different resource, both resources are split
		// on "-" into at most three parts. A pending "a-b-null" matches a stored "a-b-c", because
		// the first two parts agree and the pending third part is the literal "null".
		if (event.getEventType() == 283) {
			// Same first two parts of the resource, the pending event has no third part
			if (!event.getResourcePlainText().equals(resource)
					&& event.getSeverity() == 1) {
				String[] eventParts = event.getResourcePlainText().split("-", 3);
				String[] resourceParts = resource.split("-", 3);
				if (eventParts[0].equals(resourceParts[0])
						&& eventParts[1].equals(resourceParts[1])
						&& eventParts[2].equals("null")) {
					return true;
				}
			}
			return false;
		}

		// For pending type 231, a row of type 230, or of type 232 with severity 3, matches on an
		// equal resource. Otherwise the display-ID check below still runs, as it does for type
		// 235.
		if (event.getEventType() == 231) {
			if (type == 230) {
				if (event.getResourcePlainText().equals(resource)) {
					return true;
				}
			} else if (type == 232
					&& severity == 3) {
				if (event.getResourcePlainText().equals(resource)) {
					return true;
				}
			}   
		} else if (event.getEventType() != 235) {
			return false;
		}
			
		// Parameter 0 of the pending event is the display ID; without it nothing can match.
		if (event.getParameter(0) == null) {
			return false;
		}
		
		String displayId = event.getParameter(0).toString();

		// The resource is the display ID itself or a child of it.
		int[] paramEvts = NISystemEvent.HardwareResourceRemoved.
			ASSOCIATE_EVTS_FOR_SET_INACTIVE;
		// Only row types listed in ASSOCIATE_EVTS_FOR_SET_INACTIVE take part. Such a row matches
		// when its resource equals the display ID, or starts with it and the display ID fits one
		// of the patterns.
		for (int associateEvt : paramEvts) {
			if (associateEvt == type) {
				logger.debug_general("displayId: " + displayId
						+ " equals " + resource);
				if (displayId.equals(resource)) {
					return true;
				} else if (resource != null && resource.indexOf(displayId) == 0) {
						logger.debug_general("displayId: " + displayId
								+ " is a substring of "
								+ resource);
						if (Pattern.compile(HA_CARD_PATTERN).matcher(
								displayId).matches()) {
							logger
									.debug_general(resource
											+ " is a child of HA Card.");
							return true;
						} else if (Pattern.compile(
								STORAGE_ENCLOSURE_PATTERN).matcher(
								displayId).matches()) {
							logger
									.debug_general(resource
											+ " is a child of Storage Enclosure.");
							return true;
						} else if (Pattern.compile(
								STORAGE_ENCLOSURE_BH_PATTERN).matcher(
								displayId).matches()) {
							logger
									.debug_general(resource
											+ " is a child of Storage Enclosure(BH).");
							return true;
						} else if(Pattern.compile(STORAGE_ENCLOSURE_TP_PATTERN).matcher(displayId).matches()) {
							logger.debug_general(resource + " is a child of Storage Enclosure(TP).");
							return true;
						} else if (Pattern.compile(PCIE_PCN_CARD_PATTERN).matcher(displayId).matches()) {
							logger.debug_general(resource + " is a child of PCIe/PCN Card.");
							return true;
						}							
					}
			}
		}
		return false;
	}

	/**
	 * Sets earlier warning/error events that match the pending events
	 * (same type and resource, or a special condition) inactive: their
	 * severity becomes the informational one and autoDeactivated becomes
	 * true. Returns the generated severity changed events.
	 */
	@Override
	public List setInactive(List<NISystemEventImpl> pendingEvts) {
		// Reentrant, so updateEvtToInactive and updateSystemEvent can lock again further down this
		// call.
		lock.lock();
		try {
			List resultEvts = new ArrayList();
			List severityChangedEvts = new ArrayList();
			// A null or empty list returns an empty list and changes nothing.
			if (pendingEvts != null && pendingEvts.size() > 0) {
				List eventList = new ArrayList();
				for (NISystemEventImpl evt : pendingEvts) {
					// A single pending event that does not ask for this step ends the whole call
					// with an empty list.
					if (evt.isSettingPreviousEventsInactiveNeededBeforeAddToDB() == false) {
						return resultEvts;
					}
					
					if (evt instanceof NIGroupedSystemEvent) {
						try {
							// Grouped events contribute their sub-events. If expanding one fails,
							// it is logged and the others are still processed.
							eventList.addAll(((NIGroupedSystemEvent)evt).getSubSystemEvents());
						} catch (NIUnsupportedException e) {
							logger.error("Extract sub events failed with error: "
									+ e.getMessage());
						}
					} else {
						// The first plain event replaces whatever was collected with the pending
						// list itself and ends the scan.
						eventList = pendingEvts;
						break;
					}
				}
				NISystemEventImpl oneEvt = null;  
				// -999 marks that no type has been seen yet; every event in the flattened list
				// must then share the first one's type.
				int oneEvtType = -999;
				
				List subEvtList = new ArrayList();
				for (NISystemEventImpl evt : (List<NISystemEventImpl>) eventList) {
					// only check first one
					if (oneEvtType == -999) {
						oneEvtType = evt.getEventType();
						oneEvt = evt;
					} else {
						if (oneEvtType != evt.getEventType()) {
							// Mixed types abort with an empty list, before anything in memory or
							// in the database has changed.
							logger.error("More than one types were found.");
							return resultEvts;
						}
					}
					
					// In-memory pass: each event is compared with the earlier events in the same
					// batch, which subEvtList holds. For [X severity 3 on R, Y severity 1 on R],
					// processing Y moves X to 5, sets it deactivated, stamps it now, and adds one
					// change event (3 to 5). Two null resources count as equal.
					for (NISystemEventImpl subEvt : (List<NISystemEventImpl>) subEvtList) {
						int severity = subEvt.getSeverity();
						if (severity == 3
								|| severity == 2) {
							// The special condition is tested with the earlier event in the
							// pending role and the current event's resource.
							boolean specialCondition = matchSpecialCondition(
									subEvt.getEventType(), severity, evt
											.getResourcePlainText(), subEvt);

							String resource = subEvt.getResourcePlainText();
							if (specialCondition
									|| ((resource == null && evt
											.getResourcePlainText() == null) || (resource != null && resource
											.equals(evt.getResourcePlainText())))) {
								
								int oldSeverity = severity;
								if (severity == 3) {
									severity = 5;
								} else if (severity == 2) {
									severity = 4;
								}
								NISystemEventSeverityChangedEventImpl evtChange 
									= new NISystemEventSeverityChangedEventImpl(subEvt.getID(),
										oldSeverity, severity, 2);
								severityChangedEvts.add(evtChange);
								logger.debug_general("NISystemEventSeverityChangedEvent generated:" + evtChange);
								subEvt.setSeverity(severity);
								subEvt.setAutoDeactivated(true);
								subEvt.setLastUpdatedTime(new Date());
							}
						}
					}
					// An event is added only after it has been compared, so it is never compared
					// with itself.
					subEvtList.add(evt);
				}
				
				// Change events from the in-memory pass come first in the result, and those from
				// stored rows follow.
				resultEvts.addAll(severityChangedEvts);
				
				ResultSet rs = null;
				List severityChangedEvs = new ArrayList();
				try {
					// Get all warning and error events whose autoDeactivated is
					// false and its type is specified by one.
					int[] anulEvts = oneEvt.getInactiveEvtTypes();

					// oneEvt is the first event in the batch. With no extra inactive types, the
					// shared statement selects undeactivated rows of severity 3 or 2 and of its
					// own type.
					if (anulEvts == null || anulEvts.length == 0) {
						psQueryInactive.setInt(1, 3);
						psQueryInactive.setInt(2, 2);
						psQueryInactive.setInt(3, 0);
						psQueryInactive.setInt(4, oneEvt.getEventType());
						rs = psQueryInactive.executeQuery();
					} else {
						// Otherwise one statement per pending type is built and cached, and
						// prepared again if it was closed. Extra types {10, 11} for type 12 give
						// "( TYPE = 10 or  TYPE = 11 or  TYPE = 12 )". Later calls with type 12
						// reuse that text whatever getInactiveEvtTypes then returns.
						Integer oneEvtTypeObj = new Integer(oneEvt.getEventType());
						PreparedStatement psQueryInactiveByType = psQueryInactiveMap
								.get(oneEvtTypeObj);
						if (psQueryInactiveByType == null || psQueryInactiveByType.isClosed()) {
							StringBuffer sb = new StringBuffer(
									"select EVENTID, SEVERITY, TYPE, RESOURCE from T_SYSTEM_EVENT where "
											+ "AUTODEACTIVATED = 0 and "
											+ "(SEVERITY = 2 or SEVERITY = 3) and ");

							sb.append(" (");
							for (int j = 0; j < anulEvts.length; j++) {
								sb.append(" TYPE = " + anulEvts[j] + " or ");
							}
							sb.append(" TYPE = " + oneEvt.getEventType()
									+ " )");
							psQueryInactiveByType = connection
									.prepareStatement(sb.toString());
							
							psQueryInactiveMap.put(oneEvtTypeObj, psQueryInactiveByType);
						}
						
						rs = psQueryInactiveByType.executeQuery();
					}
					
					// Stored rows are matched against the whole flattened list, not only oneEvt.
					severityChangedEvs = updateEvtToInactive(rs, eventList);
					resultEvts.addAll(severityChangedEvs);
				} catch (Exception e) {
					logger.error("Failed to fetch record.");
					logger.throwable(e);
				} finally {
					closeResultSet(rs);
				}
			}
			return resultEvts;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns the cached counter, which can differ from the table if it was changed outside this
	 * class.
	 */
	@Override
	public int getSystemEventCount() {
		lock.lock();
		try {
			return dbEventCount;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Chooses rows to delete so the table falls to 90% of LIMITATION_NUM. Candidates come in
	 * priority order: every severity 0 row, then severities 1, 4 and 5 oldest first, then severity
	 * 2, then severity 3. The returned events are new objects carrying only ID, type and severity,
	 * not the stored ones. Whatever was collected before a failure is still returned.
	 */
	@Override
	public List getToDeleteEvent() {
		lock.lock();
		try {
			List toDeleteEvts = new ArrayList();
			ResultSet welEvt = null;
			ResultSet errEvt = null;
			ResultSet warnEvt = null;
			ResultSet comEvt = null;
			// The target is count - limit + limit / 10; with 52,000 rows that is 52,000 - 50,000 +
			// 5,000 = 7,000. With 40,000 rows it is -5,000, and only the severity 0 rows are
			// returned.
			int numToDel = getSystemEventCount() - LIMITATION_NUM
					+ LIMITATION_NUM / 10;
			int wc = 0;
			try {
				// Severity 0 rows are taken in full, without checking the target.
				psQueryEvt2Dlt.setInt(1, 0);
				welEvt = psQueryEvt2Dlt.executeQuery();
				if (welEvt != null) {
					while (welEvt.next()) {
						int eventID = welEvt.getInt(1);
						int type = welEvt.getInt(2);
						NISystemEventImpl nisEvt = new NISystemEventImpl(type,
								0);
						nisEvt.setID(new NISystemEventID(eventID));
						toDeleteEvts.add(nisEvt);
						++wc;
					}
				}
				// Each later query runs only if the target is still not reached, and its loop
				// stops as soon as the target is reached.
				if (wc < numToDel) {
					psQueryEvt2DltByTime.setInt(1, 1);
					psQueryEvt2DltByTime.setInt(2, 4);
					psQueryEvt2DltByTime.setInt(3, 5);
					comEvt = psQueryEvt2DltByTime.executeQuery();
				}
				if (comEvt != null) {
					while (wc < numToDel && comEvt.next()) {
						int eventID = comEvt.getInt(1);
						int type = comEvt.getInt(2);
						int severity = comEvt.getInt(3);
						NISystemEventImpl nisEvt = new NISystemEventImpl(type,
								severity);
						nisEvt.setID(new NISystemEventID(eventID));
						toDeleteEvts.add(nisEvt);
						++wc;
					}
				}

				if (wc < numToDel) {
					psQueryEvt2Dlt.setInt(1, 2);
					errEvt = psQueryEvt2Dlt.executeQuery();
				}
				if (errEvt != null) {
					while (wc < numToDel && errEvt.next()) {
						int eventID = errEvt.getInt(1);
						int type = errEvt.getInt(2);
						NISystemEventImpl nisEvt = new NISystemEventImpl(type,
								2);
						nisEvt.setID(new NISystemEventID(eventID));
						toDeleteEvts.add(nisEvt);
						++wc;
					}
				}

				if (wc < numToDel) {
					psQueryEvt2Dlt.setInt(1, 3);
					warnEvt = psQueryEvt2Dlt.executeQuery();
				}
				if (warnEvt != null) {
					while (wc < numToDel && warnEvt.next()) {
						int eventID = warnEvt.getInt(1);
						int type = warnEvt.getInt(2);
						NISystemEventImpl nisEvt = new NISystemEventImpl(type,
								3);
						nisEvt.setID(new NISystemEventID(eventID));
						toDeleteEvts.add(nisEvt);
						++wc;
					}
				}

			} catch (Exception e) {
				logger
						.error("Failed to query old system events to remove.");
				logger.throwable(e);
			} finally {
				closeResultSet(welEvt);
				closeResultSet(errEvt);
				closeResultSet(warnEvt);
				closeResultSet(comEvt);
			}

			return toDeleteEvts;
		} finally {
			lock.unlock();
		}

	}

	@Override
	public ResultSet getExpiredEvent() {
		return null;
	}

	/**
	 * Reports whether a stored event of the same type has an equal resource and equal values at
	 * every parameter index registered for that type in NISystemEventDatabaseManager.eventList.
	 * Rows are scanned newest first, and the scan stops at the first resource match. Any exception
	 * yields false.
	 */
	public boolean isDuplicateEvent(final NISystemEventImpl evt) {
		lock.lock();
		try {
			boolean flag = true;
			ResultSet rs = null;
			try {
				psQueryDuplicateEvents.setInt(1, evt.getEventType());
				rs = psQueryDuplicateEvents.executeQuery();
	
				if (rs == null || rs.next() == false) {
					flag = false;
				}
	
				// look for the next event with the same resource
				NISystemEventImpl item = null;
				// Only the first row with an equal resource is checked for parameters; later rows
				// are not considered.
				boolean found = false;
				while (rs != null && rs.next()) {
					item = (NISystemEventImpl) rs.getObject(1);
					if (item.getResource().equals(evt.getResource())) {
						found = true;
						break;
					}
				}
				if (!found) {
					return false;
				}

				int[] paramIndice = (int[]) NISystemEventDatabaseManager.eventList
						.get(evt.getEventType());
				// With registered indices {0, 2}, parameters 0 and 2 of both events must be equal
				// for a duplicate.
				for (int i = 0; i < paramIndice.length; i++) {
					if (!item.getParameter(paramIndice[i]).equals(
							evt.getParameter(paramIndice[i]))) {
						flag = false;
						break;
					}
				}
				if (flag == true) {
					logger.debug_general(
							"duplicated event in database: "
									+ item.getResource());
				}
			} catch (Exception e) {
				logger.throwable(e);
				flag = false;
			} finally {
				closeResultSet(rs);
			}
	
			return flag;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Records one event-event row per system event ID with its kind code. Expired events write one
	 * row for each ID they carry. A null ID throws; other failures log the message and return the
	 * error code.
	 */
	@Override
	public int addSystemEventEvent(NISystemEventEventImpl event) {
		lock.lock();
		try {
			if (event.getID() == null) {
				throw new NullPointerException(
						"System Event ID could not be null.");
			}
			try {
				// An existing severity-changed row for this ID is deleted first because EVENTID is
				// the primary key. A row of another kind is left in place, so the insert then
				// conflicts and the error code is returned.
				NISystemEventEventImpl evt = this
						.getSystemEventEvent(event.getSystemEventID());
				if (evt != null
						&& evt instanceof NISystemEventSeverityChangedEvent) {
					this.removeSystemEventEvent(event.getSystemEventID());
				}

				if (event instanceof NISystemEventCreatedEvent) {
					psSEEInsert.setInt(1, event.getSystemEventID()
							.getEventNumber());
					psSEEInsert.setInt(2, SYSTEM_EVENT_CREATED_EVENT);
					psSEEInsert.execute();
					connection.commit();
				} else if (event instanceof NISystemEventExpiredEvent) {
					// Each ID is committed on its own, so a failure partway through keeps the rows
					// written before it.
					for (NISystemEventID id : ((NISystemEventExpiredEventImpl) event)
							.getSystemEventIDs()) {
						psSEEInsert.setInt(1, id.getEventNumber());
						psSEEInsert.setInt(2, SYSTEM_EVENT_EXPIRED_EVENT);
						psSEEInsert.execute();
						connection.commit();
					}
				} else if (event instanceof NISystemEventSeverityChangedEvent) {
					psSEEInsert.setInt(1, event.getSystemEventID()
							.getEventNumber());
					psSEEInsert.setInt(2, SYSTEM_EVENT_SEVERITY_CHANGED_EVENT);
					psSEEInsert.execute();
					connection.commit();
				}
				logger.debug_general("Added System Event Event [" + event);
			} catch (Exception e) {
				logger.error("Failed to insert record into database table 'T_SYSTEM_EVENT_EVENT'.");
				logger.error("Exception: " + e.getMessage());
				return -1099681791;
			}
			return 0;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Rebuilds the event-event for one ID from its kind code and the current system event. A
	 * created or severity-changed row whose system event no longer exists is deleted and null is
	 * returned. An expired row needs only the ID. A rebuilt severity change carries UNKNOWN as its
	 * old severity and the event's present severity as its new one.
	 */
	@Override
	public NISystemEventEventImpl getSystemEventEvent(NISystemEventID id) {
		lock.lock();
		try {
			NISystemEventEventImpl evt = null;
			ResultSet rs = null;
			try {
				psQuerySEEByID.setInt(1, id.getEventNumber());
				rs = psQuerySEEByID.executeQuery();
				if (rs != null && rs.next()) {
					// Calling getSystemEvent here relies on the lock being reentrant, since this
					// thread already holds it.
					NISystemEventImpl se = this.getSystemEvent(id);
					int eventType = rs.getInt(2);
					switch (eventType) {
					case SYSTEM_EVENT_CREATED_EVENT:
						if (se != null) {
							evt = new NISystemEventCreatedEventImpl(se);
						} else {
							this.removeSystemEventEvent(id);
						}
						break;
					case SYSTEM_EVENT_EXPIRED_EVENT:
						evt = new NISystemEventExpiredEventImpl(id);
						break;
					case SYSTEM_EVENT_SEVERITY_CHANGED_EVENT:
						if (se != null) {
							NISystemEventSeverityChangedEventImpl seveChanged = new NISystemEventSeverityChangedEventImpl(
									id, UNKNOWN, se.getSeverity());
							evt = seveChanged;
						} else {
							this.removeSystemEventEvent(id);
						}
						break;
					default:
						// nothing to do.
						break;
					}
				}
			} catch (Exception e) {
				logger.error("Failed to fetch record.");
				logger.throwable(e);
				evt = null;
			} finally {
				closeResultSet(rs);
			}
			return evt;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns every event-event that can be rebuilt, using the same rules as getSystemEventEvent.
	 * Rows whose system event is gone are deleted during the scan. On a failure it returns what
	 * was built so far.
	 */
	@Override
	public List getSystemEventEvents() {
		lock.lock();
		try {
			List evtList = new ArrayList();
			ResultSet rs = null;
			try {
				rs = psQuerySEEAll.executeQuery();
				while (rs.next()) {
					NISystemEventEventImpl evt = null;
	
					int sysEvtNum = rs.getInt(1);
					NISystemEventID sysEvtID = new NISystemEventID(sysEvtNum);
					NISystemEventImpl se = this.getSystemEvent(sysEvtID);
	
					int eventType = rs.getInt(2);
	
					switch (eventType) {
					case SYSTEM_EVENT_CREATED_EVENT:
						if (se != null) {
							evt = new NISystemEventCreatedEventImpl(se);
						} else {
							this.removeSystemEventEvent(sysEvtID);
						}
						break;
					case SYSTEM_EVENT_EXPIRED_EVENT:
						evt = new NISystemEventExpiredEventImpl(sysEvtID);
						break;
					case SYSTEM_EVENT_SEVERITY_CHANGED_EVENT:
						if (se != null) {
							evt = new NISystemEventSeverityChangedEventImpl(
									sysEvtID, UNKNOWN, se.getSeverity());
						} else {
							this.removeSystemEventEvent(sysEvtID);
						}
						break;
					default:
						// nothing to be done
						break;
					}
					if (evt != null) {
						evtList.add(evt);
					}
				}
			} catch (Exception e) {
				logger.error("Failed to fetch record.");
				logger.throwable(e);
			} finally {
				closeResultSet(rs);
			}
			return evtList;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns at most num event-events, taken in ascending ID order. A num below 1 logs and
	 * returns an empty list without querying.
	 */
	@Override
	public List getSystemEventEvents(int num) {
		lock.lock();
		try {
			List evtList = new ArrayList();
			if (num < 1) {
				logger.error("param count should be positive Integer. But it's "
						+ num);
				return evtList;
			}
			ResultSet rs = null;
			try {
				psQuerySEERange.setInt(1, num);
				rs = psQuerySEERange.executeQuery();
				while (rs.next()) {
					NISystemEventEventImpl evt = null;
	
					int sysEvtNum = rs.getInt(1);
					NISystemEventID sysEvtID = new NISystemEventID(sysEvtNum);
					NISystemEventImpl se = this.getSystemEvent(sysEvtID);
					if (se != null) {
						// The queried ID is set on the system event, so the created event carries
						// the ID it was looked up by.
						se.setID(sysEvtID);
					}
					logger.debug_general("The queried system event num is "
							+ sysEvtNum + "and SE is " + se);
	
					int eventType = rs.getInt(2);
	
					switch (eventType) {
					case SYSTEM_EVENT_CREATED_EVENT:
						if (se != null) {
							evt = new NISystemEventCreatedEventImpl(se);
						} else {
							this.removeSystemEventEvent(sysEvtID);
						}
						break;
					case SYSTEM_EVENT_EXPIRED_EVENT:
						evt = new NISystemEventExpiredEventImpl(sysEvtID);
						break;
					case SYSTEM_EVENT_SEVERITY_CHANGED_EVENT:
						if (se != null) {
							evt = new NISystemEventSeverityChangedEventImpl(
									sysEvtID, UNKNOWN, se.getSeverity());
						} else {
							this.removeSystemEventEvent(sysEvtID);
						}
						break;
					default:
						// nothing to be done
						break;
					}
					if (evt != null) {
						evtList.add(evt);
					}
				}
			} catch (Exception e) {
				logger.error("Failed to fetch record.");
				logger.throwable(e);
			} finally {
				closeResultSet(rs);
			}
			return evtList;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns true if the table holds an event of the given type with TIMETAG strictly after
	 * timetag. The resource must be equal too, except for type 65, which checks only type and
	 * time. Query failures log and return false.
	 */
	@Override
	public boolean hasNewerSystemEvent(int evtType, String resource,
			Calendar timetag) {
		boolean hasEvent = false;
		lock.lock();
		try {
			// Events of type 65 are checked regardless of the resource.
			if (evtType == 65) {
				hasEvent = hasNewerLocalAuthenticationPolicyResetSystemEvent(timetag);
			} else {
				ResultSet rs = null;
				try {
					psHasNewerSE.setInt(1, evtType);
					psHasNewerSE.setString(2, resource);
					psHasNewerSE.setLong(3, timetag.getTimeInMillis());
					rs = psHasNewerSE.executeQuery();
					if (rs != null && rs.next())
						hasEvent = true;
				} catch (Exception e) {
					logger.error("Failed to fetch record.");
					logger.throwable(e);
				} finally {
					closeResultSet(rs);
				}
			}
		} finally {
			lock.unlock();
		}
		return hasEvent;
	}

	/**
	 * Takes no lock of its own, because its only caller already holds it.
	 */
	private boolean hasNewerLocalAuthenticationPolicyResetSystemEvent(
			Calendar timetag) {
		boolean hasEvent = false;
		ResultSet rs = null;
		try {
			psHasNewerLocalAuthPolicyResetSE.setLong(1, timetag
					.getTimeInMillis());
			rs = psHasNewerLocalAuthPolicyResetSE.executeQuery();
			if (rs != null && rs.next()) {
				hasEvent = true;
			}
		} catch (Exception e) {
			logger.error("Failed to fetch record.");
			logger.throwable(e);
		} finally {
			closeResultSet(rs);
		}
		return hasEvent;
	}

	/**
	 * Returns the stored objects of the given type and severity newer than timeTag. The column
	 * values are not overlaid, so each object keeps the severity and flag stored inside it.
	 */
	@Override
	public List<NISystemEvent> getSystemEvents(int evtType, int severity,
			Calendar timeTag) {
		List<NISystemEvent> newerEvtList = new ArrayList<NISystemEvent>();
		lock.lock();
		try {
			ResultSet tempRs = null;
			try {
				psQueryNewerSEWithSev.setInt(1, evtType);
				psQueryNewerSEWithSev.setInt(2, severity);
				psQueryNewerSEWithSev.setLong(3, timeTag.getTimeInMillis());
	
				tempRs = psQueryNewerSEWithSev.executeQuery();
				NISystemEvent event = null;
				while (tempRs.next()) {
					event = (NISystemEventImpl) tempRs.getObject(1);
					newerEvtList.add(event);
				}
			} catch (Exception e) {
				logger.error("Failed to fetch record.");
				logger.throwable(e);
			} finally {
				closeResultSet(tempRs);
			}
		} finally {
			lock.unlock();
		}
		return newerEvtList;
	}

	/**
	 * Like the method above but without the severity filter, and also without the column overlay.
	 */
	@Override
	public List<NISystemEvent> getSystemEvents(int evtType, Calendar timeTag) {
		List<NISystemEvent> newerEvtList = new ArrayList<NISystemEvent>();
		lock.lock();
		try {
			ResultSet rs = null;
	
			try {
				psQueryNewerSE.setInt(1, evtType);
				psQueryNewerSE.setLong(2, timeTag.getTimeInMillis());
				rs = psQueryNewerSE.executeQuery();
				NISystemEvent event = null;
				while (rs.next()) {
					event = (NISystemEventImpl) rs.getObject(1);
					newerEvtList.add(event);
				}
			} catch (Exception e) {
				logger.error("Failed to fetch record.");
				logger.throwable(e);
			} finally {
				closeResultSet(rs);
			}
		} finally {
			lock.unlock();
		}
		return newerEvtList;
	}

	/**
	 * Deletes the event-event row for the ID. It returns 0 even when no row existed, or the error
	 * code when the delete throws.
	 */
	@Override
	public int removeSystemEventEvent(NISystemEventID id) {
		lock.lock();
		try {
			try {
				psSEEDelete.setInt(1, id.getEventNumber());
				psSEEDelete.execute();
				connection.commit();
				logger
						.debug_general("Deleted System Event Event for " + id);
	
			} catch (Exception e) {
				logger.error("Failed to delete record from database table 'T_SYSTEM_EVENT_EVENT'.");
				logger.error("Exception " + e.getMessage());
				return -1099681791;
			}
			return 0;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * With DB_DIR "/d/" this yields "/d/SYSTEM_EVENT_CACHE_DB".
	 */
	@Override
	protected String getDBFullName() {
		if (DB_DIR == null)
			return DB_NAME;
		else
			return DB_DIR + DB_NAME;
	}

	/**
	 * Creates the schema: the event table always, and the event-event table only under dual HMCs.
	 */
	@Override
	protected void setup() throws SQLException {
		createSystemEventTable();
		if (NIManagementCommandAgent.dualHMCsConfigured()) {
			createSystemEventEventTable();
		}
	}

	/**
	 * Registers the event class as the Derby user-defined type NISYSTEMEVENTIMPL before creating
	 * the table, because the EVENT column depends on it. The indexes on TIMETAG, TYPE and SEVERITY
	 * serve the filters and sort orders of the queries prepared in open. Any failure rolls back
	 * and rethrows.
	 */
	private void createSystemEventTable() throws SQLException {
		Statement st = null;
		try {
			st = connection.createStatement();
			String doSql = "CREATE TYPE NISYSTEMEVENTIMPL EXTERNAL NAME 'com.ibm.storage.ess.ni.resource.NISystemEventImpl' LANGUAGE JAVA";
			st.execute(doSql);
			doSql = "CREATE TABLE T_SYSTEM_EVENT("
					+ "EVENTID INT, "
					+ "TYPE int, "
					+ "SEVERITY int, "
					+ "AUTODEACTIVATED int, "
					+ "RESOURCE varchar(1024), "
					+ "TIMETAG bigint NOT NULL, "
					+ "LASTUPDATEDTIMETAG bigint NOT NULL, "
					+ "EVENT NISYSTEMEVENTIMPL, "
					+ "COL1 varchar(2048), "
					+ "COL2 varchar(1024), "
					+ "COL3 varchar(1024),"
					+ "PRIMARY KEY (EVENTID)" + ")";
			st.execute(doSql);
			doSql = "CREATE INDEX I_SYSTEM_EVENT_EVENTID ON T_SYSTEM_EVENT (EVENTID)";
			st.execute(doSql);
			doSql = "CREATE INDEX I_SYSTEM_EVENT_TIMETAG ON T_SYSTEM_EVENT (TIMETAG)";
			st.execute(doSql);
			doSql = "CREATE INDEX I_SYSTEM_EVENT_TYPE ON T_SYSTEM_EVENT (TYPE)";
			st.execute(doSql);
			doSql = "CREATE INDEX I_SYSTEM_EVENT_SEVERITY ON T_SYSTEM_EVENT (SEVERITY)";
			st.execute(doSql);
			connection.commit();

		} catch (SQLException e) {
			// The rollback undoes any uncommitted statements from this call before the exception
			// reaches the caller.
			connection.rollback();
			throw e;
		} finally {
			closeStatement(st);
		}
	}

	/**
	 * The table is dropped before the type, because RESTRICT refuses to drop a type that a column
	 * still uses.
	 */
	private void dropSystemEventTable() throws SQLException {
		Statement st = null;
		try {
			st = connection.createStatement();
			st.execute("DROP TABLE T_SYSTEM_EVENT");
			st.execute("DROP TYPE NISYSTEMEVENTIMPL RESTRICT");
			connection.commit();
		} catch (SQLException e) {
			connection.rollback();
			throw e;
		} finally {
			closeStatement(st);
		}
	}

	/**
	 * Holds one row per system event ID with the kind code defined by the constants above; EVENTID
	 * is its primary key.
	 */
	private void createSystemEventEventTable() throws SQLException {
		Statement st = null;
		try {
			st = connection.createStatement();
			String doSql = "CREATE TABLE T_SYSTEM_EVENT_EVENT("
					+ "EVENTID INT, "
					+ "TYPE int, "
					+ "PRIMARY KEY (EVENTID)" + ")";
			st.execute(doSql);
			doSql = "CREATE INDEX I_SYSTEM_EVENT_EVENT_EVENTID ON T_SYSTEM_EVENT_EVENT (EVENTID)";
			st.execute(doSql);
			connection.commit();
			
			logger.debug_general("Create T_SYSTEM_EVENT_EVENT successfully");
		} catch (SQLException e) {
			connection.rollback();
			logger.debug_general("Create T_SYSTEM_EVENT_EVENT successfully");
			throw e;
		} finally {
			closeStatement(st);
		}
	}

	/**
	 * Used only while rebuilding a table of the old layout in open; it rolls back and rethrows on
	 * failure.
	 */
	private void dropSystemEventEventTable() throws SQLException {
		Statement st = null;
		try {
			st = connection.createStatement();
			st.execute("DROP TABLE T_SYSTEM_EVENT_EVENT");
			connection.commit();
		} catch (SQLException e) {
			connection.rollback();
			throw e;
		} finally {
			closeStatement(st);
		}
	}

	/**
	 * Returns the row limit that getToDeleteEvent trims toward.
	 */
	@Override
	public int getSystemEventLimitationNum() {
		return LIMITATION_NUM;
	}

	/**
	 * Overwrites EVT_FILE_PATH with one text record per stored event: its creation date, severity,
	 * type and each formatted parameter, appended back to back. It takes no lock. A failure is
	 * logged at debug level and leaves the file with whatever was written.
	 */
	@Override
	public void creatEvtFileFromDB() {
		PreparedStatement ps = null;
		ResultSet rs = null;
		FileOutputStream fos = null;
		BufferedWriter bwr = null;

		try {
			String sql = "select "
					+ " EVENT, SEVERITY, AUTODEACTIVATED, LASTUPDATEDTIMETAG from T_SYSTEM_EVENT";
			ps = connection.prepareStatement(sql);
			ps.execute();
			rs = ps.getResultSet();

			fos = new FileOutputStream(EVT_FILE_PATH);
			bwr = new BufferedWriter(new OutputStreamWriter(fos));

			while (rs.next()) {
				String eventId = null;

				NISystemEventImpl impl = (NISystemEventImpl) rs.getObject(1);
				int severity = rs.getInt(2);
				int autoDeactivated = rs.getInt(3);
				long updatedTime = rs.getLong(4);
				impl.setSeverity(severity);
				impl.setAutoDeactivated((autoDeactivated == 1));
				impl.setLastUpdatedTime(new Date(updatedTime));

				int type = impl.getEventType();
				int severityI = impl.getSeverity();
				Date date = impl.getTime().getTime();

				StringBuffer sb = new StringBuffer();
				// sb keeps growing for each parameter, and eventId is reassigned to its full text
				// each time.
				eventId = sb.append(date).append(severityI).append(type)
						.toString();
				for (int i = 0; i < impl.getParameterNum(); i++) {
					String stri = impl.getFormattedParam(i);
					eventId = sb.append(stri).toString();
				}

				bwr.write(eventId.toString());
			}

		} catch (Exception e) {
			logger.debug_general("Fail to create event file");
			logger.throwable(e);
		}

		finally {
			// The writer is closed first so its buffer is flushed into the stream before the
			// stream is closed.
			if (bwr != null) {
				try {
					bwr.close();
				} catch (IOException e) {
					bwr = null;
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					fos = null;
				}
			}
			closeResultSet(rs);
			closeStatement(ps);
		}
	}

	/**
	 * Builds one OR filter over the given severities; {2, 3} gives "where (SEVERITY = 2 or
	 * SEVERITY = 3)". Unlike most readers here, it rethrows SQLException after logging, and it
	 * takes no lock.
	 */
	@Override
	public List getSystemEventbySeverity(int[] severities) throws SQLException {
		String doSql = "select EVENT, SEVERITY, AUTODEACTIVATED, LASTUPDATEDTIMETAG from T_SYSTEM_EVENT where (SEVERITY = ";

		for (int i = 0; i < severities.length; i++) {
			doSql += severities[i];

			if (i < (severities.length - 1)) {
				doSql += " or SEVERITY = ";
			}
		}
		doSql += ")";

		logger.debug_general(doSql);
		List systemeventList = new ArrayList();

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement(doSql);
			ps.execute();
			rs = ps.getResultSet();
			int count = 0;
			while (rs.next()) {

				NISystemEventImpl impl = (NISystemEventImpl) rs.getObject(1);
				int severity = rs.getInt(2);
				int autoDeactivated = rs.getInt(3);
				long updatedTime = rs.getLong(4);
				impl.setSeverity(severity);
				impl.setAutoDeactivated((autoDeactivated == 1));
				impl.setLastUpdatedTime(new Date(updatedTime));
				systemeventList.add(impl);
				++count;
			}

		} catch (SQLException e) {
			logger.error("Failed to fetch record.");
			logger.throwable(e);
			throw e;
		}

		finally {
			closeResultSet(rs);
			closeStatement(ps);
		}
		logger
				.debug_general("Number of Warning and Error system evnets found in database."
						+ systemeventList.size());
		return systemeventList;
	}

	/**
	 * get the system event with max event ID that belongs to the local server
	 * 
	 * @return The NISystemEventImpl having the MaxEventId
	 * @throws SQLException
	 */
	@Override
	public NISystemEventImpl getSystemEventWithMaxEventId() throws SQLException {
		lock.lock();
		try {
			// HMC1 events have EventID < 2^30-1
			// other events have EventID > 2^30
			String localServer;
			localServer = NIMessageRouterMetaData.getEssServerName();
			// Polls once per second while the server name is empty, holding the lock the whole
			// time. An interrupt stops the wait and falls back to HMC1.
			while ("".equals(localServer)) {
				try {
					// wait 1 s until the server name is known
					Thread.sleep(1000);
					localServer = NIMessageRouterMetaData.getEssServerName();
				} catch (InterruptedException e) {
					logger.error("Interrupted while waiting for getting the server name. Server name default to HMC1");
					localServer = "HMC1";
					break;
				}
			}

			String doSql = "select EVENT, SEVERITY, AUTODEACTIVATED, LASTUPDATEDTIMETAG from T_SYSTEM_EVENT where EVENTID = (select max(EVENTID) from T_SYSTEM_EVENT ";

			// HMC1 looks for the highest ID below (1 << 30) - 1 = 1,073,741,823, and other servers
			// for the highest ID above 1 << 30 = 1,073,741,824. Both bounds are strict, so neither
			// side picks those two values. With no rows, max is null and null is returned.
			if ("HMC1".equals(localServer)) {
				doSql += "where EVENTID < " + Integer.toString((1 << 30) - 1, 10)
						+ ")";
			} else {
				doSql += "where EVENTID > " + Integer.toString(1 << 30, 10)
						+ ")";
			}

			NISystemEventImpl impl = null;

			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				ps = connection.prepareStatement(doSql);
				rs = ps.executeQuery();

				if (rs != null && rs.next()) {

					impl = (NISystemEventImpl) rs.getObject(1);
					int severity = rs.getInt(2);
					int autoDeactivated = rs.getInt(3);
					long updatedTime = rs.getLong(4);
					impl.setSeverity(severity);
					impl.setAutoDeactivated((autoDeactivated == 1));
					impl.setLastUpdatedTime(new Date(updatedTime));
				}

			} catch (SQLException e) {
				logger.error("Failed to fetch record.");
				logger.throwable(e);
				throw e;
			} finally {
				closeResultSet(rs);
				closeStatement(ps);
			}

			return impl;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Tolerates null and logs close failures instead of throwing, so finally blocks can call it
	 * without nested try blocks.
	 */
	private void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				logger.error("Failed to close ResultSet.");
				logger.throwable(e);
				rs = null;
			}
		}
	}

	/**
	 * Same contract as closeResultSet, for statements.
	 */
	private void closeStatement(Statement s) {
		if (s != null) {
			try {
				s.close();
			} catch (SQLException e) {
				logger.error("Failed to close statement.");
				logger.throwable(e);
				s = null;
			}
		}
	}

	/**
	 * Returns the events of one type, newest first, with only the severity column overlaid. It
	 * takes no lock and returns what it read before any failure.
	 */
	@Override
	public List<NISystemEvent> getSystemEventsByType(int eventType) {
		List<NISystemEvent> eventList = new ArrayList<NISystemEvent>();
		ResultSet result = null;
		try {
			psQuerySpecificTypeEvts.setInt(1, eventType);
			result = psQuerySpecificTypeEvts.executeQuery();

			while (result.next()) {
				NISystemEvent evt = (NISystemEvent) result.getObject(1);
				int severity = result.getInt(2);
				((NISystemEventImpl) evt).setSeverity(severity);
				eventList.add(evt);
			}

		} catch (Exception e) {
			logger.error("Failed to fetch record.");
			logger.throwable(e);
		} finally {
			closeResultSet(result);
		}
		return eventList;
	}
	
	/**
	 * Lets a caller hold the lock across several calls. Its own calls still proceed because the
	 * lock is reentrant, while other threads wait. Each call must be paired with unlockDataBase on
	 * the same thread.
	 */
	@Override
	public void lockDataBase() {
		lock.lock();
	}
	
	/**
	 * Releases one hold taken by lockDataBase. ReentrantLock throws IllegalMonitorStateException
	 * if the calling thread does not hold it.
	 */
	@Override
	public void unlockDataBase() {
		lock.unlock();
	}
}
