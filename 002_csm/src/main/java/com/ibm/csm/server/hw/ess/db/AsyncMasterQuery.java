/*
 * Records which Global Mirror masters are polled, keyed by session number, box name and LSS, so
 * that polling can resume. Each static method opens its own DBCmdHandler, runs parameterized
 * statements and closes the handler in a finally block through close(), so no handler outlives a
 * call. Database failures are logged and become a false result or an empty array instead of being
 * thrown.
 */
package com.ibm.csm.server.hw.ess.db;

import com.ibm.csm.common.hw.results.ess.QueryAsyncMasterStatusResultDetailed;
import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.log.HWLog;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Global Mirror masters whose status is polled (ESSHWL.ASYNCMASTERQUERYMONITOR), kept so that
 * the polling starts again after the server restarts.
 */
public final class AsyncMasterQuery {

	private static final String CLASS = "AsyncMasterQuery";

	private static final String TABLE = "ESSHWL.ASYNCMASTERQUERYMONITOR";

	private AsyncMasterQuery() {
	}

	/**
	 * Records the master as polled; a master already recorded is marked running again.
	 */
	public static boolean addAsyncMonitor(int sessionNumber, String essName, int lssNumber, int ssid) {
		DBCmdHandler db = new DBCmdHandler();
		try {
			Object[] key = new Object[] { Integer.valueOf(sessionNumber), essName, Integer.valueOf(lssNumber) };
			// The delete before the insert makes the call an upsert: any row for the same session,
			// box and LSS is replaced, taking the new SSID and ISRUNNING 1. The two statements are
			// separate updates, so a failed insert leaves the earlier row deleted.
			db.update("DELETE FROM " + TABLE + " WHERE SESSIONNUMBER = ? AND ESSNAME = ? AND LSSNUMBER = ?", key);
			db.update("INSERT INTO " + TABLE + " (SESSIONNUMBER, ESSNAME, LSSNUMBER, SSID, ISRUNNING) VALUES (?, ?, ?, ?, ?)",
					new Object[] { Integer.valueOf(sessionNumber), essName, Integer.valueOf(lssNumber), Integer.valueOf(ssid),
							Integer.valueOf(1) });
			return true;
		} catch (CSMDBException ex) {
			HWLog.log.exception(CLASS, "addAsyncMonitor", ex);
			return false;
		} finally {
			close(db, "addAsyncMonitor");
		}
	}

	/**
	 * Removes the master from the polled masters.
	 */
	public static boolean removeAsyncMonitor(int sessionNumber, String essName, int lssNumber) {
		DBCmdHandler db = new DBCmdHandler();
		try {
			db.update("DELETE FROM " + TABLE + " WHERE SESSIONNUMBER = ? AND ESSNAME = ? AND LSSNUMBER = ?",
					new Object[] { Integer.valueOf(sessionNumber), essName, Integer.valueOf(lssNumber) });
			return true;
		} catch (CSMDBException ex) {
			HWLog.log.exception(CLASS, "removeAsyncMonitor", ex);
			return false;
		} finally {
			close(db, "removeAsyncMonitor");
		}
	}

	/**
	 * @return the masters recorded with the given running flag, as queries to start
	 */
	public static QueryAsyncMasterStatusResultDetailed[] getAllMasterQueriesWithIsRunning(boolean isRunning) {
		List<QueryAsyncMasterStatusResultDetailed> queries = new ArrayList<QueryAsyncMasterStatusResultDetailed>();
		DBCmdHandler db = new DBCmdHandler();
		try {
			// ISRUNNING is stored as an integer, so the flag maps to 1 or 0. For example, false
			// selects only rows stored with 0.
			ResultSet rs = db.query("SELECT SESSIONNUMBER, ESSNAME, LSSNUMBER, SSID FROM " + TABLE + " WHERE ISRUNNING = ?",
					new Object[] { Integer.valueOf(isRunning ? 1 : 0) });
			try {
				while (rs.next()) {
					queries.add(new QueryAsyncMasterStatusResultDetailed(rs.getInt("SESSIONNUMBER"), rs.getString("ESSNAME"),
							rs.getInt("LSSNUMBER"), rs.getInt("SSID")));
				}
			} finally {
				// Closing the result set in its own finally keeps it from staying open when
				// reading a row throws SQLException.
				rs.close();
			}
		} catch (CSMDBException ex) {
			HWLog.log.exception(CLASS, "getAllMasterQueriesWithIsRunning", ex);
		} catch (SQLException ex) {
			HWLog.log.exception(CLASS, "getAllMasterQueriesWithIsRunning", ex);
		} finally {
			close(db, "getAllMasterQueriesWithIsRunning");
		}
		// After a logged failure the rows read so far are still returned. A query that fails at
		// once yields an empty array, never null.
		return queries.toArray(new QueryAsyncMasterStatusResultDetailed[queries.size()]);
	}

	private static void close(DBCmdHandler db, String method) {
		try {
			// A close failure is only logged, so it never replaces the caller's result or the
			// exception already being handled.
			db.close();
		} catch (CSMDBException ex) {
			HWLog.log.exception(CLASS, method, ex);
		}
	}
}
