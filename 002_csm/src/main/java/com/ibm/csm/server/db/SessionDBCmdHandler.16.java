/*
 * Reads and writes replication-manager tables through short-lived DBCmdHandler instances: sessions
 * and sequences by volume, the SMTP server and reply-to settings, e-mail alert addresses per
 * category, and scheduled tasks with their ordered actions. Every method is static, opens its own
 * handler, runs one statement or a small series, and closes the handler in a finally block,
 * logging rather than rethrowing a failure to close. SMTP settings live as name/value rows in
 * REPMGR.SMTP_PROPERTIES, keyed by PROP_NAME. A scheduled task is one REPMGR.SCHEDULEDTASK row
 * plus REPMGR.SCHEDULEDACTION rows linked by TASKID and numbered by SEQUENCE.
 */
package com.ibm.csm.server.db;

import com.ibm.csm.common.iface.EmailManagerInterface;
import com.ibm.csm.common.net.HostPort;
import com.ibm.csm.common.results.query.SessionVolumeSequenceInfo;
import com.ibm.csm.common.schedule.ScheduledActionOption;
import com.ibm.csm.common.schedule.TaskSchedule;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.notification.AlertAddressAndCategory;
import com.ibm.csm.server.session.schedule.ScheduledTask;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

/**
 * All members are static and each creates its own DBCmdHandler, so no connection or state is
 * shared between calls through an instance of this class.
 */
public class SessionDBCmdHandler extends DBCmdHandler {
	
	/**
	 * Fully qualified class name, passed as the class tag on every log call below.
	 */
	public static final String CLASSNAME = SessionDBCmdHandler.class.getName();
	
	
	
	/**
	 * Finds one or more sessions and one sequence belonging to each
	 * where the volume is either the source or target.
	 * @param volumeName the name of the volume to search by
	 * @return a list of session/volume/sequence information taken from
	 *         the REPMGR.PAIR and REPMGR.SEQUENCE tables
	 */
	public static final ArrayList<SessionVolumeSequenceInfo> findSessionsAndSequencesByVolume(
			String volumeName) throws CSMDBException {
		
		String methodName = "findSessionsAndSequencesByVolumes";
		RMLog.log.entry(CLASSNAME, methodName, volumeName);
		
		// Find sessions where the source or target volume matches the volume name given
		// (We ask for the Source ID separately as we need to know if the volume provided
		// was the source or target volume for the session when the information gets displayed)
		String query = "SELECT DISTINCT SOURCEID, P.SESSIONNAME, P.SEQUENCENAME, S.DIRECTION, P.COPYSETID " +
				"FROM REPMGR.PAIR P, REPMGR.SEQUENCE S " +
				"WHERE (P.SOURCEID = ? OR P.TARGETID = ?) " +
				"AND P.SESSIONNAME=S.SESSIONNAME AND P.SEQUENCENAME=S.SEQUENCENAME";

		ArrayList<SessionVolumeSequenceInfo> result = new ArrayList<SessionVolumeSequenceInfo >();
		DBCmdHandler db = null;
		ResultSet rs=null;
		try {
			db = new DBCmdHandler();
			// The same volume name fills both placeholders, so a pair matches whether the volume
			// is its source or its target.
			rs = db.query(query, new String[] { volumeName, volumeName});
			while (rs.next()) {
				
				SessionVolumeSequenceInfo svsi = new SessionVolumeSequenceInfo();
				svsi.setSessionName(rs.getString("SESSIONNAME"));
				
				String sourceID = rs.getString("SOURCEID");
				// True when the row matched on SOURCEID and false when it matched only on
				// TARGETID; for example, a volume V1 that is the source of a pair gives true, and
				// V1 as the target of another pair gives false.
				svsi.setVolIsSource(sourceID.equals(volumeName));
				
				svsi.setSequenceName(rs.getString("SEQUENCENAME"));
				svsi.setCopysetID(rs.getString("COPYSETID"));
				svsi.setDirection(rs.getInt("DIRECTION"));
				result.add(svsi);
			}
		} catch (SQLException ex) {
			throw new CSMDBException("SQL exception caught in findSessionsAndSequencesByVolumes", ex);
		} finally {
			// The result set is closed before the handler. A failure to close the handler is only
			// logged, so it neither hides a thrown CSMDBException nor discards a result already
			// built.
			DBUtility.closeResultSet(rs, methodName);
			try {
				if (db != null)
					db.close();
			}
			catch(CSMDBException e) {
				RMLog.log.exception(CLASSNAME, "findSessionsAndSequencesByVolumes - DBCmdHandler.close()", e);
			}
		}
		RMLog.log.exit(CLASSNAME, methodName, "Sessions found = " + result.size());
		return result;
	}
	
	
	
	//SMTP properties methods 
	
	public static void insertSmtpServer(String SMTPServer, 
			int SMTPPort) throws CSMDBException{
			final String METHOD = "insertSmtpServer";
			DBCmdHandler db = new DBCmdHandler();
			StringBuffer insert = new StringBuffer();
			// The INSERT has no column list, so each tuple relies on the table's column order,
			// name first and value second, which matches the PROP_NAME and PROP_VALUE columns that
			// getSmtpServer reads. Both settings are written as two rows in one statement.
			insert.append("INSERT INTO ").append("REPMGR.SMTP_PROPERTIES").append(" VALUES ");
			insert.append("('").append("ADDRESS").append("', ");
			insert.append("?), ");
			insert.append("('").append("PORT").append("', ");
			insert.append("?)");
			
			String iStr = insert.toString();
			Log.debug(CLASSNAME, METHOD, iStr);
			// The port is stored as text, like the address
			Object[] objects = new Object[]{SMTPServer, Integer.toString(SMTPPort)};
			try {
				db.update(iStr, objects, true);
			}
			finally {
				try {
					db.close();
				} catch (CSMDBException csmdbe) {
					Log.exception(CLASSNAME, METHOD, csmdbe);
				}
			}
		}
		
		public static void removeSmtpServer() throws CSMDBException {
			final String METHOD = "removeSmtpServer";
			DBCmdHandler db = new DBCmdHandler();
			StringBuffer sb = new StringBuffer();
			// Deletes both SMTP rows in one statement. The statement has no placeholders, so the
			// parameter array is null.
			sb.append("DELETE FROM ").append("REPMGR.SMTP_PROPERTIES").append(" WHERE ");
			sb.append("PROP_NAME").append(" = '").append("ADDRESS").append("' ");
			sb.append(" OR ");
			sb.append("PROP_NAME").append(" = '").append("PORT").append("' ");
			String iStr = sb.toString();
			Log.debug(CLASSNAME, METHOD, iStr);
			Object[] objects = null;
			try {
				db.update(iStr, objects, true);
			} finally {
				try {
					db.close();
				} catch (CSMDBException csmdbe) {
					Log.exception(CLASSNAME, METHOD, csmdbe);
				}
			}
		}
		
		public static HostPort getSmtpServer() throws CSMDBException {
			final String METHOD = "getSmtpServer";
			DBCmdHandler db = new DBCmdHandler();
			ResultSet rs = null;
			HostPort address = null;
			String server = null;
			int port = 0;
			StringBuffer sb = new StringBuffer();
			// Fetches the ADDRESS and PORT rows, which can come back in any order; each row is
			// sorted out by its PROP_NAME inside the loop.
			sb.append("SELECT * FROM ").append("REPMGR.SMTP_PROPERTIES").append(" WHERE ");
			sb.append("PROP_NAME").append(" = '").append("ADDRESS").append("' ");
			sb.append(" OR ");
			sb.append("PROP_NAME").append(" = '").append("PORT").append("' ");
			
			String str = sb.toString();
			Log.trace(CLASSNAME, METHOD, str);
			
			rs = db.query(str);
			try {
				while (rs.next()) {
					String key = rs.getString("PROP_NAME");
					String value = rs.getString("PROP_VALUE");
					
					if(key.equals("ADDRESS")) {
						server = value;
					}else if(key.equals("PORT") ){
						// A PORT value that is not a number throws NumberFormatException, which
						// the catch below only logs; the address already read is kept and the port
						// stays 0 if it was not yet set.
						port = Integer.parseInt(value);
					}
				}
			}
			catch (Exception e) {
				Log.exception(CLASSNAME, METHOD, e);
			}
			finally {
				try {
					db.close();
				} catch (CSMDBException csmdbe) {
					Log.exception(CLASSNAME, METHOD, csmdbe);
				}
			}
			// No ADDRESS row gives null. An ADDRESS row without a PORT row gives a HostPort whose
			// port is 0.
			if(server!=null) {
				address = new HostPort(server, port);
			}
			return address;
		}
		
		public static String getReplytoAddress() throws CSMDBException {
			final String METHOD = "getReplytoAddress";
			DBCmdHandler db = new DBCmdHandler();
			ResultSet rs = null;
			String address = null;
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT ").append("PROP_VALUE").append(" FROM ").append("REPMGR.SMTP_PROPERTIES");
			sb.append(" WHERE ");
			sb.append("PROP_NAME").append(" = '").append("REPLYTO").append("' ");
			String str = sb.toString();
			Log.trace(CLASSNAME, METHOD, str);
			
			rs = db.query(str);
			try {
				// Only the first REPLYTO row is read; with no row the method returns null.
				if (rs.next()) {
					address = rs.getString("PROP_VALUE");
				}
			}
			catch (Exception e) {
				Log.exception(CLASSNAME, METHOD, e);
			}
			finally {
				try {
					db.close();
				} catch (CSMDBException csmdbe) {
					Log.exception(CLASSNAME, METHOD, csmdbe);
				}
			}
			return address;
		}
		
		public static void removeReplytoAddress() throws CSMDBException {
			final String METHOD = "removeReplytoAddress";
			DBCmdHandler db = new DBCmdHandler();
			StringBuffer sb = new StringBuffer();
			sb.append("DELETE FROM ").append("REPMGR.SMTP_PROPERTIES").append(" WHERE ");
			// Removes every REPLYTO row, so a following setReplytoAddress leaves exactly one.
			sb.append("PROP_NAME").append(" = '").append("REPLYTO").append("' ");
			String iStr = sb.toString();
			Log.debug(CLASSNAME, METHOD, iStr);
			Object[] objects = null;
			try {
				db.update(iStr, objects, true);
			} finally {
				try {
					db.close();
				} catch (CSMDBException csmdbe) {
					Log.exception(CLASSNAME, METHOD, csmdbe);
				}
			}
		}

		public static void setReplytoAddress(String address) throws CSMDBException {
			final String METHOD = "setReplytoAddress";
			DBCmdHandler db = new DBCmdHandler();
			StringBuffer insert = new StringBuffer();
			// Only inserts, like insertSmtpServer relying on column order; any REPLYTO row already
			// present is left in place and is not deleted here.
			insert.append("INSERT INTO ").append("REPMGR.SMTP_PROPERTIES").append(" VALUES ");
			insert.append("('").append("REPLYTO").append("', ");
			insert.append("?)");
			
			String iStr = insert.toString();
			Log.debug(CLASSNAME, METHOD, iStr);
			Object[] objects = new Object[]{address};
			try {
				db.update(iStr, objects, true);
			}
			finally {
				try {
					db.close();
				} catch (CSMDBException csmdbe) {
					Log.exception(CLASSNAME, METHOD, csmdbe);
				}
			}
		}
		
		public static Collection<AlertAddressAndCategory> getEmailAlertAddresses() throws CSMDBException {
			final String METHOD = "getEmailAlertAddresses";
			DBCmdHandler db = new DBCmdHandler();
			ResultSet rs = null;
			Collection<AlertAddressAndCategory> addresses = new ArrayList<AlertAddressAndCategory>();
			StringBuffer sb = new StringBuffer();
			// Returns every stored address with its numeric category, so the same address appears
			// once for each category it is registered under.
			sb.append("SELECT * ").append(" FROM ").append("REPMGR.ALERT_ADDRESSES");
			
			String str = sb.toString();
			Log.trace(CLASSNAME, METHOD, str);
			
			rs = db.query(str);
			try {
				while (rs.next()) {
					String address = rs.getString("ADDRESS");
					int category = rs.getInt("CATEGORY");
					addresses.add(new AlertAddressAndCategory(address, category));
				}
			}
			catch (Exception e) {
				Log.exception(CLASSNAME, METHOD, e);
			}
			finally {
				try {
					db.close();
				} catch (CSMDBException csmdbe) {
					Log.exception(CLASSNAME, METHOD, csmdbe);
				}
			}
			return addresses;
		}
		
		public static Collection<String> getEmailAlertAddresses(EmailManagerInterface.ALERT_CATEGORY category) throws CSMDBException {
			final String METHOD = "getEmailAlertAddresses";
			DBCmdHandler db = new DBCmdHandler();
			ResultSet rs = null;
			Collection<String> addresses = new ArrayList<String>();
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT ").append("ADDRESS").append(" FROM ").append("REPMGR.ALERT_ADDRESSES");
			sb.append(" WHERE ");
			// The category enters the SQL as its integer value rather than as a parameter; only
			// the address column is returned.
			sb.append("CATEGORY").append(" = ").append(category.getIntValue()).append(" ");
						
			String str = sb.toString();
			Log.trace(CLASSNAME, METHOD, str);
			
			rs = db.query(str);
			try {
				while (rs.next()) {
					String address = rs.getString("ADDRESS");
					addresses.add(address);
				}
			}
			catch (Exception e) {
				Log.exception(CLASSNAME, METHOD, e);
			}
			finally {
				try {
					db.close();
				} catch (CSMDBException csmdbe) {
					Log.exception(CLASSNAME, METHOD, csmdbe);
				}
			}
			return addresses;
		}
		
		public static void addEmailAlertAddresses(Collection<String> addresses, EmailManagerInterface.ALERT_CATEGORY category) throws CSMDBException {
			final String METHOD = "addEmailAlertAddresses";
			
			// get the existing email addresses, to check that we're not trying
			// to insert duplicates
			Collection<String> existing = getEmailAlertAddresses(category);
			
			StringBuffer sb = null;
			ArrayList<Object> values = new ArrayList<Object>();
			// Builds one multi-row INSERT. For example, with existing {a} and input [a, b, c] the
			// SQL ends "VALUES (?,n), (?,n)" with n the category value, and the bound values are
			// [b, c].
			for (String address : addresses) {
				if (!existing.contains(address)) {
					// The statement header is written only when the first new address is found;
					// each later address appends ", " and another tuple.
					if (sb == null) {
						sb = new StringBuffer();
						sb.append("INSERT INTO ").append("REPMGR.ALERT_ADDRESSES");
						sb.append(" ( ").append("ADDRESS").append(",").append("CATEGORY").append(")");
						sb.append(" VALUES ");
					}
					else {
						sb.append(", ");
					}
					// The category is written into each tuple as a literal, so only the addresses
					// are bound, in the same order as their placeholders.
					sb.append("(?,").append(category.getIntValue()).append(")");
					values.add(address);
				}
			}
			
			// When every address already exists, or the collection is empty, no handler is opened
			// and nothing is written.
			if (sb == null)
				return;
			
			String iStr = sb.toString();
			Log.debug(CLASSNAME, METHOD, iStr);

			Object[] objects = values.toArray();
			DBCmdHandler db = new DBCmdHandler();
			try {
				db.update(iStr, objects, true);
			}
			finally {
				try {
					db.close();
				} catch (CSMDBException csmdbe) {
					Log.exception(CLASSNAME, METHOD, csmdbe);
				}
			}
		}
		
		public static void removeEmailAlertAddress(String address, EmailManagerInterface.ALERT_CATEGORY category) throws CSMDBException {
			final String METHOD = "removeEmailAlertAddress";
			DBCmdHandler db = new DBCmdHandler();
			StringBuffer sb = new StringBuffer();
			sb.append("DELETE FROM ").append("REPMGR.ALERT_ADDRESSES");
			// Deletes the address from the given category only; the same address under other
			// categories stays.
			sb.append(" WHERE ").append("ADDRESS").append(" = ?");
			sb.append(" AND ").append("CATEGORY").append(" = ").append(category.getIntValue());
			String iStr = sb.toString();
			Log.debug(CLASSNAME, METHOD, iStr);
			Object[] objects = new Object[]{address};
			try {
				db.update(iStr, objects, true);
			} finally {
				try {
					db.close();
				} catch (CSMDBException csmdbe) {
					Log.exception(CLASSNAME, METHOD, csmdbe);
				}
			}
		}
		
		
		/**
		 * Add a new Scheduled Task to the database.  Return the newly created task.
		 * @param name
		 * @param description
		 * @param schedule
		 * @param logOnFailure
		 * @param offset
		 * @param pendingApproval
		 * @param runTaskOnSuccess
		 * @param runTaskOnFailure
		 * @param actions An arrays of Scheduled Actions to add to the task
		 * @return The new Scheduled Task just added to the database
		 * @throws CSMDBException
		 * @throws SQLException
		 */
		public static ScheduledTask addScheduledTask(String name, String description, TaskSchedule schedule, 
									 boolean logOnFailure, int offset, boolean pendingApproval, int runTaskOnSuccess, int runTaskOnFailure,  ScheduledActionOption ... actions)
									 throws CSMDBException, SQLException {
			
			final String METHOD = "addScheduledTask";
			
			// Get the new ID the Scheduled Task should get
			
			int newId = getNewScheduledTaskID();

			// A negative ID from getNewScheduledTaskID ends the method with null before any row is
			// written.
			if (newId < 0)
				return null;
			
			
			// Add the Scheduled Task
			DBCmdHandler db = new DBCmdHandler();
		
			StringBuilder insert = new StringBuilder();
			Object[] objects = null;
			
			
			try {
				insert.append("INSERT INTO ").append("REPMGR.SCHEDULEDTASK").append("(");
				insert.append("ID").append(", ");
				insert.append("NAME").append(", ");
				insert.append("DESCRIPTION").append(", ");
				insert.append("SCHEDULE").append(", ");
				insert.append("TAKELOG").append(", ");
				insert.append("OFFSET").append(", ");
				insert.append("PENDINGAPPROVAL").append(", ");
				insert.append("RUNTASKONSUCCESS").append(", "); 
				insert.append("RUNTASKONFAILURE").append(", ");
				insert.append("ENABLED").append(") ");
				
				insert.append("values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
				
				
				// The values follow the column order of the INSERT above. ENABLED is always false,
				// so a newly added task starts disabled.
				objects = new Object[]{
										newId,
										name,
										description,
										schedule.toJSON(),
										logOnFailure,
										offset,
										pendingApproval,
										runTaskOnSuccess,
										runTaskOnFailure,
										false
										};
				
			}
			catch(IOException e) {
				Log.exception(CLASSNAME, METHOD, e);
				return null;
			}
			
			
			String iStr = insert.toString();
			Log.debug(CLASSNAME, METHOD, iStr);
			
			
			try {
				// The task row is written first, then each action is inserted through its own
				// handler under the same ID, numbered by its position in the varargs array. Called
				// with no actions, the array is empty and only the task row is added.
				db.update(iStr, objects, true);

				// The new ScheduledTask has been added to the database, so now add any
				// supplied ScheduledActions to it
				addScheduledActions(newId, actions);
				
			}
			finally {
				try {
					db.close();
				} catch (CSMDBException csmdbe) {
					Log.exception(CLASSNAME, METHOD, csmdbe);
				}
			}
			
			// Return the new Scheduled Task
			return getScheduledTask(newId);
		}
	
		
		
		
		
		
		/**
		 * Update a Scheduled Task with new values.  The last run time is only written
		 * when the task has one; the next run time is always written.
		 * @param task The Scheduled Task holding the values to store
		 * @param replaceScheduledActions Whether to replace the task's Scheduled Actions
		 * 					 with the ones the task currently holds
		 * @return true if the Scheduled Task was updated successfully
		 * @throws CSMDBException
		 * @throws SQLException
		 */
		public static boolean updateScheduledTask(ScheduledTask task, boolean replaceScheduledActions) throws CSMDBException, SQLException {
			
			final String METHOD = "updateScheduledTask";
			
	
			DBCmdHandler db = new DBCmdHandler();
			StringBuilder update = new StringBuilder();
			ArrayList<Object> objects = new ArrayList<Object>();
			
			try {
				
				update.append("UPDATE ").append("REPMGR.SCHEDULEDTASK").append(" SET ");
				
				// Each placeholder is appended together with its value, so the order in objects
				// matches the placeholders in the SET list.
				update.append("NAME").append("= ?, ");
				objects.add(task.getName());
				
				update.append("DESCRIPTION").append("= ?, ");
				objects.add(task.getDescription());
				
				update.append("SCHEDULE").append("= ?, ");
				objects.add(task.getSchedule().toJSON());
				
				update.append("TAKELOG").append("= ?, ");
				objects.add(task.isLogOnFailure());
				
				update.append("OFFSET").append("= ?, ");
				objects.add(task.getOffset());
				
				update.append("PENDINGAPPROVAL").append("= ?, ");
				objects.add(task.getPendingApprovalType().toString());
				
				update.append("RUNTASKONSUCCESS").append("= ?, "); 
				objects.add(task.getRunTaskOnSuccess());
				
				update.append("RUNTASKONFAILURE").append("= ?, ");
				objects.add(task.getRunTaskOnFailure());

				// A null last-run time leaves the stored LASTRUN column out of the statement, so
				// it keeps its current value.
				if (task.getLastRan() != null) {
					update.append("LASTRUN").append("= ?, ");
					objects.add(new Timestamp(task.getLastRan().getTime()));
				}
				
				// NEXTRUN is always part of the statement; a null next run binds null and clears
				// the stored value.
				update.append("NEXTRUN").append("= ?, ");
				if (task.getNextRun() != null){
					objects.add(new Timestamp(task.getNextRun().getTime()));
				}
				else
				{
					objects.add(null);
				}
				
				// The value is added before its text, but ENABLED is still the last placeholder,
				// so the order still matches; it has no trailing comma because the WHERE clause
				// follows. With a last-run time set there are 11 placeholders and 11 values, and
				// without one there are 10 of each.
				objects.add(task.isEnabled());
				update.append("ENABLED").append("= ? ");

				// The task ID is written into the WHERE clause as text rather than bound, so it
				// takes no entry in objects.
				update.append("WHERE ").append("ID").append(" = ").append(Integer.toString(task.getId()));
				
			}
			catch(IOException e) {
				Log.exception(CLASSNAME, METHOD, e);
				return false;
			}
			
	
			String iStr = update.toString();
			Log.debug(CLASSNAME, METHOD, iStr);
			
			// Replacing deletes all of the task's actions and re-inserts the ones the task now
			// holds, numbered 0 upward. This runs through separate handlers and happens before the
			// UPDATE of the task row.
			if (replaceScheduledActions) {
				// Remove any Scheduled Actions on this Scheduled Task
				removeScheduledActionsFromTask(task.getId());
			
				// And add the specified Scheduled Actions
				addScheduledActions(task.getId(), task.getActions().toArray(new ScheduledActionOption[0]));
			}
			
			int count;
			try {
				count = db.update(iStr, objects.toArray());
			}
			finally {
				try {
					db.close();
				} catch (CSMDBException csmdbe) {
					Log.exception(CLASSNAME, METHOD, csmdbe);
				}
			}
			// A count of zero means no row had this ID, so the method returns false; it returns
			// true if any row was updated.
			return count > 0;
			
		}
		
		
		
		
		/**
		 * Add a number ScheduledActions to a ScheduledTask
		 * @param newId The ID of the Scheduled Task to add the Scheduled Actions to
		 * @param actions The array of Scheduled Actions to add to the Scheduled Task
		 * @throws CSMDBException
		 */
		private static void addScheduledActions(int newId, ScheduledActionOption[] actions) throws CSMDBException {
			
			// An action's SEQUENCE is its array index, so the order of the array becomes the
			// stored order, starting at 0. An empty array writes nothing.
			for(int i = 0; i < actions.length; i++) {
				addScheduledAction(newId, i, actions[i]);
			}
			
		}
		
		
		/**
		 * Add a single Scheduled Action to the Scheduled Task identified by taskId
		 * @param taskId The ID of the Scheduled Task to add the action to
		 * @param sequence The sequence number of the action (starting from zero)
		 * @param action The Scheduled Action, giving its session, type and options
		 * @throws CSMDBException
		 */
		private static void addScheduledAction(int taskId, int sequence, ScheduledActionOption action) throws CSMDBException {
			
			final String METHOD = "addScheduledAction";
			
			DBCmdHandler db = new DBCmdHandler();
			StringBuilder insert = new StringBuilder();
			
			insert.append("INSERT INTO ").append("REPMGR.SCHEDULEDACTION").append("(");
			insert.append("TASKID").append(", ");
			insert.append("SEQUENCE").append(", ");
			insert.append("SESSION").append(", ");
			insert.append("TYPE").append(", ");
			insert.append("OPTIONS").append(") ");
			insert.append("values(?, ?, ?, ?, ?) ");
		
		
			Object[] objects = null;
	
			// The values follow the column order of the INSERT above. The options are stored in
			// the form given by action.getOptionsForDB().
			objects = new Object[]{
					             	 taskId,
					                 sequence,
					                 action.getSessionName(),
					                 action.getType(),
					                 action.getOptionsForDB()
					              };
	
			String iStr = insert.toString();
			Log.debug(CLASSNAME, METHOD, iStr);
		
			try {
				// Each action is inserted through its own handler, which is closed before the next
				// action is written.
				db.update(iStr, objects, true);
			}
			finally {
				try {
					db.close();
				} catch (CSMDBException csmdbe) {
					Log.exception(CLASSNAME, METHOD, csmdbe);
				}
			}
			
		}

}
