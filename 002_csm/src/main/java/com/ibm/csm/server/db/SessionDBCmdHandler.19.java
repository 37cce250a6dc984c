/*
 * Static helpers for the REPMGR.DCEVENT table and for mapping database rows into local objects.
 * The dual control event methods each open their own DBCmdHandler, run one statement and close
 * both the ResultSet and the handler in a finally block, so callers never manage connections.
 * Reading events goes from getAllDualControlEvents through getDualControlEventsFromResultSet to
 * determineDCTypeEnum, which turns the TYPE text back into an enum. The private build methods read
 * the current row by column name and never move the cursor, so the caller must call next() first.
 * Serialized columns (COPYRULES, LASTRESULTINSERTS, CGINFO) are turned back into objects by
 * DBUtility.blobToObject and cast to the expected type.
 */
package com.ibm.csm.server.db;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.events.DualControlEvent;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.CopysetLocal;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.db.objects.PointLocal;
import com.ibm.csm.server.db.objects.SessionLocal;
import com.ibm.csm.server.db.objects.SessionSiteLocation;
import com.ibm.csm.server.db.objects.SiteLocation;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.util.EncodingUtils;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds no instance state: every member is static, and each database call makes its own handler
 * instead of using this one.
 */
public class SessionDBCmdHandler extends DBCmdHandler {
	/**
	 * Passed as the class argument to every log call in this class.
	 */
	public static final String CLASSNAME = SessionDBCmdHandler.class.getName();

	/**
	 * @return new DualControlEvent ID
	 */
	private static int getNewDCEventID() {
		String METHOD = "getNewDCEventID";

		// A handler that belongs to this call only; the finally block closes it on every path,
		// including the early return.
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		int id = -1;

		try {
			StringBuilder sb = new StringBuilder();
			sb.append("Select COUNT(*) FROM ").append("REPMGR.DCEVENT");
			String str = sb.toString();

			rs = db.query(str);
			// COUNT(*) always yields one row, so this branch runs unless the query fails.
			if (rs.next()) {
				int count = rs.getInt(1);
				if (count <= 0) {
					// Returning here still runs the finally block, which closes this result set
					// and the handler.
					id = 1; /* This is the 1st time DCEVENT table is used */
					return id;
				}
			}

			// The first result set is closed now because rs is about to be reassigned, and the
			// finally block can only close the last one.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					RMLog.log.exception(CLASSNAME, METHOD + "rs.close", e);
				}
			}

			// Selects the row holding the largest ID; for example, stored IDs 3, 5 and 9 give max
			// 9 and a new id of 10, so deleted gaps are never reused.
			sb = new StringBuilder();
			sb.append("SELECT ").append("ID").append(" ");
			sb.append("FROM ").append("REPMGR.DCEVENT").append(" ");
			sb.append("WHERE ").append("ID").append(" IN ");
			sb.append("(SELECT MAX(").append("ID").append(") ").append("ID").append(" FROM ")
					.append("REPMGR.DCEVENT").append(")");
			str = sb.toString();

			rs = db.query(str);

			// If the subquery finds no row, numbering starts again at 1.
			if (rs.next()) {
				int max = rs.getInt(1);
				id = max + 1;
			} else
				id = 1;
		} catch (SQLException sqle) {
			// Database failures are logged, not thrown, so id keeps its starting value of -1 and
			// the caller must check for it.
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
		return id;
	}

	/**
	 * Remove a DualControlEvent
	 * 
	 * @param id
	 *            the id of the DualControlEvent to remove
	 * @throws CSMDBException
	 *             if an error occurs
	 */
	public static void removeDualControlEvent(int id) throws CSMDBException {
		String METHOD = "removeDualControlEvent";

		// The id is an int, so putting it straight into the SQL text can only produce a numeric
		// literal.
		DBCmdHandler db = new DBCmdHandler();
		StringBuilder remove = new StringBuilder();
		remove.append("DELETE FROM ").append("REPMGR.DCEVENT")
				.append(" ");
		remove.append(" WHERE ").append("ID");
		remove.append(" = ").append(Integer.toString(id));
		String iStr = remove.toString();
		Log.debug(CLASSNAME, METHOD, iStr);

		try {
			// Any failure of the delete goes to the caller, but only after the finally block has
			// closed the handler; a failure while closing is only logged.
			db.update(iStr, null, true);
		} finally {
			try {
				db.close();
			} catch (CSMDBException csmdbe) {
				Log.exception(CLASSNAME, METHOD, csmdbe);
			}
		}
	}

	/**
	 * @return List of all DualControlEvents
	 * @throws CSMDBException
	 *             if db error occurs
	 * @throws SQLException
	 *             if db error occurs
	 */
	public static List<DualControlEvent> getAllDualControlEvents() throws CSMDBException, SQLException {
		String METHOD = "getAllDualControlEvents";

		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		List<DualControlEvent> events = null;

		try {
			StringBuilder sb = new StringBuilder();
			// Column order matters: getDualControlEventsFromResultSet reads these four columns by
			// position 1 to 4.
			sb.append("SELECT ").append("ID").append(", ");
			sb.append("TYPE").append(", ");
			sb.append("REQ_USER").append(", ");
			sb.append("TIMESTAMP").append(" ");
			// There is no ORDER BY, so the list comes back in whatever order the database returns
			// rows.
			sb.append("FROM ").append("REPMGR.DCEVENT");
			String str = sb.toString();

			rs = db.query(str);
			// An empty table gives an empty list, not null; null is never returned, because any
			// exception leaves the method before the return.
			events = getDualControlEventsFromResultSet(rs);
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
		return events;
	}

	/**
	 * Utility method that decodes the incoming ResultSet into a List of
	 * DualControlEvents
	 * 
	 * @param rs
	 *            the ResultSet with all the DualControlEvent table values
	 * @return List<DualControlEvent> with DualControlEvents
	 * @throws SQLException
	 *             if error occurs
	 * @throws CSMDBException
	 *             if error occurs
	 */
	private static List<DualControlEvent> getDualControlEventsFromResultSet(ResultSet rs)
			throws SQLException, CSMDBException {
		List<DualControlEvent> events = new ArrayList<DualControlEvent>();

		// Walks every remaining row; each row becomes one DualControlEvent, or is skipped.
		while (rs.next()) {
			int id = rs.getInt(1);
			String typeResult = rs.getString(2);
			DualControlEvent.DualControlEventType type = determineDCTypeEnum(typeResult);
			// Rows whose TYPE text matches no enum constant are dropped without any log entry, so
			// the list can be shorter than the table.
			if (type == null)
				continue;

			String req_user = rs.getString(3);
			String timestamp = rs.getString(4);
			// The ID and request time are set after construction because the constructor takes
			// only the type and the requesting user.
			DualControlEvent event = new DualControlEvent(type, req_user);
			event.setId(id);
			// TIMESTAMP is read as text and parsed by RMUtil.parseFormattedDate, so the stored
			// text must be in the format that method expects.
			event.setTimeRequested(RMUtil.parseFormattedDate(timestamp));
			events.add(event);
		}
		return events;
	}

	/**
	 * Method to return the DualControlEventType of the passed in string
	 * 
	 * @param type
	 *            the type of DC event we are interested in
	 * @return DualControlEventType matching string or null
	 */
	private static DualControlEvent.DualControlEventType determineDCTypeEnum(String type) {
		// Compares case-insensitively against each constant's toString(), so "approve" and
		// "APPROVE" map to the same constant; the first match wins.
		for (DualControlEvent.DualControlEventType enumVal : DualControlEvent.DualControlEventType.values()) {
			if (enumVal.toString().equalsIgnoreCase(type))
				return enumVal;
		}
		// Also returned for a null type, since equalsIgnoreCase(null) is always false.
		return null;
	}

	/**
	 * Utility method to build a SessionLocal from the result set
	 * 
	 * @param rs
	 *            the ResultSet
	 * @return SessionLocal built from the ResultSet
	 * @throws SQLException
	 *             if a db error occurs
	 */
	private static SessionLocal buildSessionLocal(ResultSet rs) throws SQLException {
		SessionLocal s = null;
		String sName = rs.getString("SESSIONNAME");
		String desc = rs.getString("DESCRIPTION");
		// The stored description is converted by EncodingUtils.asciiToUnicode before it goes into
		// the SessionLocal.
		desc = EncodingUtils.asciiToUnicode(desc);

		String prodSeq = rs.getString("PRODUCTIONROLE");

		Blob crBlob = rs.getBlob("COPYRULES");
		// The blob is deserialized and cast; the cast fails with ClassCastException if the stored
		// object is not a CopyRules.
		CopyRules cr = (CopyRules) DBUtility.blobToObject(crBlob);
		String state = rs.getString("STATE");
		int numActiveDrivers = rs.getInt("NUMACTIVEDRIVERS");
		boolean inuse = rs.getBoolean("INUSE");

		boolean ingenerate = rs.getBoolean("INGENERATE");

		String cbp = rs.getString("CMDBEINGPROCESSED");

		String group = rs.getString("GROUPNAME");
		// wasNull() refers to the column read just before it, so it must stay directly after the
		// GROUPNAME read; a null group name becomes an empty string.
		if (rs.wasNull())
			group = "";
		s = new SessionLocal(sName, desc, cr, state, numActiveDrivers, inuse, ingenerate, cbp, prodSeq, group);
		return s;
	}

	/**
	 * Utility method that uses the ResultSet to build a PairLocal out of the
	 * CSMDB. This method is used to build pairs that are acquired using joins
	 * between the Pair table and the Nickname table.
	 * 
	 * @param rs
	 *            the result set from which to be created
	 * @return PairLocal built out of the rs
	 * @throws SQLException
	 *             if an error occurs creating the PairLocal
	 */
	private static PairLocal buildPairLocalWithNickname(ResultSet rs) throws SQLException {
		PairLocal pair = null;
		String csID = rs.getString("COPYSETID");
		String sID = rs.getString("SOURCEID");
		String tID = rs.getString("TARGETID");
		// STATE1 and TIMESTAMP1 are column labels, so the query must select state and timestamp
		// under these names.
		String state = rs.getString("STATE1");
		String dID = rs.getString("DRIVERID");
		String pendingState = rs.getString("PENDINGSTATE");
		String sessionName = rs.getString("SESSIONNAME");
		String seqName = rs.getString("SEQUENCENAME");
		boolean isNew = rs.getBoolean("ISNEW");
		String timestamp = rs.getString("TIMESTAMP1");
		boolean isShadowing = rs.getBoolean("ISSHADOWING");
		boolean isConsistent = rs.getBoolean("ISCONSISTENT");
		String lrmsgkey = rs.getString("LASTRESULTMSGKEY");
		Blob lrBlob = rs.getBlob("LASTRESULTINSERTS");
		String[] lastResultInserts = (String[]) DBUtility.blobToObject(lrBlob);
		Timestamp cmdDate = rs.getTimestamp("LASTRESULTTIME");
		// The row needs a non-null LASTRESULTTIME, because getTime() is called on it with no
		// check.
		CmdResult lastResult = new CmdResult(lrmsgkey, lastResultInserts, new Date(cmdDate.getTime()));
		int pendingReasonCode = rs.getInt("PENDINGREASONCODE");
		boolean isInHWCG = rs.getBoolean("ISINHWCONSISTENCYGROUP");
		boolean direction = rs.getBoolean("DIRECTION");
		// These nickname columns exist only when the query joins the nickname table; on a row
		// without them getString throws SQLException.
		String sourceNickname = rs.getString("SOURCENICKNAME");
		String targetNickname = rs.getString("TARGETNICKNAME");
		pair = new PairLocal(csID, sID, tID, state, dID, pendingState, sessionName, seqName, isNew, timestamp,
				isShadowing, isConsistent, lastResult, pendingReasonCode, isInHWCG, direction, sourceNickname,
				targetNickname);
		return pair;
	}

	/**
	 * Utility method that uses the ResultSet to build a PairLocal out of the
	 * CSMDB. This method is used to build pairs that are acquired using joins
	 * between the Pair table and the Nickname table. This method differs from
	 * the one above in that the sourceKey and targetKey are actually set from
	 * the DB
	 * 
	 * @param rs
	 *            the result set from which to be created
	 * @return PairLocal built out of the rs
	 * @throws SQLException
	 *             if an error occurs creating the PairLocal
	 */
	private static PairLocal buildPairLocalWithNicknameAndKey(ResultSet rs) throws SQLException {
		PairLocal pair = null;
		String csID = rs.getString("COPYSETID");
		String sID = rs.getString("SOURCEID");
		String tID = rs.getString("TARGETID");
		String state = rs.getString("STATE1");
		String dID = rs.getString("DRIVERID");
		String pendingState = rs.getString("PENDINGSTATE");
		String sessionName = rs.getString("SESSIONNAME");
		String seqName = rs.getString("SEQUENCENAME");
		boolean isNew = rs.getBoolean("ISNEW");
		String timestamp = rs.getString("TIMESTAMP1");
		boolean isShadowing = rs.getBoolean("ISSHADOWING");
		boolean isConsistent = rs.getBoolean("ISCONSISTENT");
		String lrmsgkey = rs.getString("LASTRESULTMSGKEY");
		Blob lrBlob = rs.getBlob("LASTRESULTINSERTS");
		String[] lastResultInserts = (String[]) DBUtility.blobToObject(lrBlob);
		Timestamp cmdDate = rs.getTimestamp("LASTRESULTTIME");
		// The row needs a non-null LASTRESULTTIME here too, for the same reason as in
		// buildPairLocalWithNickname.
		CmdResult lastResult = new CmdResult(lrmsgkey, lastResultInserts, new Date(cmdDate.getTime()));
		int pendingReasonCode = rs.getInt("PENDINGREASONCODE");
		boolean isInHWCG = rs.getBoolean("ISINHWCONSISTENCYGROUP");
		boolean direction = rs.getBoolean("DIRECTION");
		String sourceNickname = rs.getString("SOURCENICKNAME");
		String targetNickname = rs.getString("TARGETNICKNAME");
		pair = new PairLocal(csID, sID, tID, state, dID, pendingState, sessionName, seqName, isNew, timestamp,
				isShadowing, isConsistent, lastResult, pendingReasonCode, isInHWCG, direction, sourceNickname,
				targetNickname);
		// The keys are not constructor arguments, so they are set afterwards; the query must also
		// select SOURCEKEY and TARGETKEY.
		pair.setSourceKey(rs.getString("SOURCEKEY"));
		pair.setTargetKey(rs.getString("TARGETKEY"));
		return pair;
	}

	/**
	 * Utility method that uses the ResultSet to build a PairLocal out of the
	 * CSMDB. This method is used to build pairs that are acquired without the
	 * Nickname table, so no nicknames are set.
	 * 
	 * @param rs
	 *            the result set from which to be created
	 * @return PairLocal built out of the rs
	 * @throws SQLException
	 *             if an error occurs creating the PairLocal
	 */
	private static PairLocal buildPairLocalWithoutNickname(ResultSet rs) throws SQLException {
		PairLocal pair = null;
		String csID = rs.getString("COPYSETID");
		String sID = rs.getString("SOURCEID");
		String tID = rs.getString("TARGETID");
		String state = rs.getString("STATE1");
		String dID = rs.getString("DRIVERID");
		String pendingState = rs.getString("PENDINGSTATE");
		String sessionName = rs.getString("SESSIONNAME");
		String seqName = rs.getString("SEQUENCENAME");
		boolean isNew = rs.getBoolean("ISNEW");
		String timestamp = rs.getString("TIMESTAMP1");
		boolean isShadowing = rs.getBoolean("ISSHADOWING");
		boolean isConsistent = rs.getBoolean("ISCONSISTENT");
		String lrmsgkey = rs.getString("LASTRESULTMSGKEY");
		Blob lrBlob = rs.getBlob("LASTRESULTINSERTS");
		String[] lastResultInserts = (String[]) DBUtility.blobToObject(lrBlob);
		Timestamp cmdDate = rs.getTimestamp("LASTRESULTTIME");
		// The row needs a non-null LASTRESULTTIME, because getTime() is called on it directly.
		CmdResult lastResult = new CmdResult(lrmsgkey, lastResultInserts, new Date(cmdDate.getTime()));
		int pendingReasonCode = rs.getInt("PENDINGREASONCODE");
		boolean isInHWCG = rs.getBoolean("ISINHWCONSISTENCYGROUP");
		boolean direction = rs.getBoolean("DIRECTION");
		pair = new PairLocal(csID, sID, tID, state, dID, pendingState, sessionName, seqName, isNew, timestamp,
				isShadowing, isConsistent, lastResult, pendingReasonCode, isInHWCG, direction, null, null);
		return pair;
	}

	/**
	 * Utility method to build a PointLocal from the ResultSet
	 * 
	 * @param rs
	 *            the ResultSet
	 * @return PointLocal built from the ResultSet
	 * @throws SQLException
	 *             if a db error occurs
	 */
	private static PointLocal buildPointLocal(ResultSet rs) throws SQLException {
		PointLocal point = null;
		String pointID = rs.getString("POINTID");
		int pointNumber = rs.getInt("POINTNUMBER");
		String sID = rs.getString("SESSIONID");
		String cID = rs.getString("COPYSETID");
		// Maps four columns with no conversion; an SQL NULL in POINTNUMBER becomes 0 through
		// getInt.
		point = new PointLocal(pointID, pointNumber, sID, cID);
		return point;
	}

	/**
	 * Utility method to build a CopysetLocal from the ResultSet
	 * 
	 * @param rs
	 *            the ResultSet
	 * @return CopysetLocal built from the ResultSet
	 * @throws SQLException
	 *             if a db error occurs
	 */
	private static CopysetLocal buildCopysetLocal(ResultSet rs) throws SQLException {
		CopysetLocal cs = null;
		String csID = rs.getString("COPYSETID");
		String consistencyLevel = rs.getString("CONSISTENCYLEVEL");
		String sName = rs.getString("SESSIONNAME");
		boolean ingame = rs.getBoolean("INGAME");
		boolean isvalid = rs.getBoolean("ISVALID");
		// The last result is not read from the row; the copyset is always built with a null last
		// result.
		CmdResult lastResult = null;
		boolean isverified = rs.getBoolean("ISVERIFIED");
		// The second constructor argument is always null here; it is not read from the row.
		cs = new CopysetLocal(csID, null, consistencyLevel, sName, ingame, isvalid, lastResult, isverified);
		return cs;
	}

	/**
	 * Utility method to build a DriverLocal from the ResultSet
	 * 
	 * @param rs
	 *            the ResultSet
	 * @return DriverLocal built from the ResultSet
	 * @throws SQLException
	 *             if a db error occurs
	 */
	private static DriverLocal buildDriverLocal(ResultSet rs) throws SQLException {
		DriverLocal dl = null;
		String dName = rs.getString("DRIVERID");
		String type = rs.getString("TYPE1");
		boolean isShadowing = rs.getBoolean("ISSHADOWING");
		String controlClass = rs.getString("CONTROLCLASS");
		int numberOfPairs = rs.getInt("NUMBEROFPAIRS");
		Blob cgInfoBlob = rs.getBlob("CGINFO");
		// CGINFO holds a serialized object that is cast to DriverControl; a stored object of
		// another type makes the cast fail.
		DriverControl cgInfo = (DriverControl) DBUtility.blobToObject(cgInfoBlob);
		String seqName = rs.getString("SEQUENCENAME");
		String sessName = rs.getString("SESSIONNAME");
		boolean isDefined = rs.getBoolean("ISDEFINED");
		String timestamp = rs.getString("TIMESTAMP1");
		boolean inUse = rs.getBoolean("INUSE");
		// Both consistency group names are read as they are, so an SQL NULL reaches the
		// DriverLocal as null.
		String hwCgName = rs.getString("HWCONSISTENCYGROUPNAME");
		String secondaryCgName = rs.getString("SECONDARYCGNAME");
		boolean isNew = rs.getBoolean("ISNEW");
		dl = new DriverLocal(dName, type, isShadowing, controlClass, numberOfPairs, cgInfo, seqName, sessName,
				isDefined, timestamp, inUse, hwCgName, secondaryCgName, isNew);
		return dl;
	}

	/**
	 * Builds a SiteLocation from a ResultSet
	 * 
	 * @param rs
	 *            the ResultSet
	 * @return SiteLocation built from the ResultSet
	 * @throws SQLException
	 *             if a db error occurs
	 */
	private static SiteLocation buildLocation(ResultSet rs) throws SQLException {
		SiteLocation s = null;
		// The name comes from LOCATIONNAME, while buildSessionSiteLocation reads SITENAME, so each
		// needs a query with its own column labels.
		String siteName = rs.getString("LOCATIONNAME");
		int siteLocationID = rs.getInt("SITELOCATIONID");
		s = new SiteLocation(siteLocationID, siteName);
		return s;
	}

	/**
	 * Builds a SessionSiteLocation from a ResultSet
	 * 
	 * @param rs
	 *            the ResultSet
	 * @return SessionSiteLocation built from the ResultSet
	 * @throws SQLException
	 *             if a db error occurs
	 */
	private static SessionSiteLocation buildSessionSiteLocation(ResultSet rs) throws SQLException {
		SessionSiteLocation s = null;
		String siteName = rs.getString("SITENAME");
		int siteLocationID = rs.getInt("SITELOCATIONID");
		String sessionName = rs.getString("SESSIONNAME");
		// Links a site location ID and name to the session named in the same row.
		s = new SessionSiteLocation(siteLocationID, siteName, sessionName);
		return s;
	}
}
