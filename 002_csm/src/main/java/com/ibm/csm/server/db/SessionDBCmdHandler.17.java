/*
 * Reads and writes rows of the scheduled task, scheduled action, backup info and backup result
 * tables. Each static method opens its own DBCmdHandler, runs one statement or query, and closes
 * the result set and handler in a finally block, so a thrown exception does not leave them open.
 * Scheduled tasks are loaded through one shared row reader, which runs a further action query and
 * a log event lookup for every row, so loading N tasks costs extra database calls per task.
 * Removing a task deletes its action rows before the task row. Inserting a backup result writes
 * the result row first, then one volume row per backup volume.
 */
package com.ibm.csm.server.db;

import com.ibm.csm.common.events.LogEvent;
import com.ibm.csm.common.events.LogEventBundle;
import com.ibm.csm.common.events.TaskActionDCEvent;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.BackupInfo;
import com.ibm.csm.common.results.query.BackupResult;
import com.ibm.csm.common.results.query.BackupVolume;
import com.ibm.csm.common.schedule.ScheduledActionOption;
import com.ibm.csm.common.schedule.ScheduledActionOptionFactory;
import com.ibm.csm.common.schedule.TaskSchedule;
import com.ibm.csm.common.schedule.TaskScheduleFactory;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.log.db.DB;
import com.ibm.csm.server.log.db.LogDB;
import com.ibm.csm.server.session.schedule.ScheduledTask;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Holds only static methods. Although it extends DBCmdHandler, each method creates a fresh
 * DBCmdHandler and never uses an instance of this class.
 */
public class SessionDBCmdHandler extends DBCmdHandler
{
	/**
	 * Passed as the class tag in every log call in this class.
	 */
	public static final String CLASSNAME = SessionDBCmdHandler.class.getName();

	/**
	 * This method retrieves the highest ID from the scheduled task table, and returns it plus one as the new ID, or
	 * 1 if the table is empty
	 * 
	 * @return The new ID, or -1 if the database could not be read
	 */
	private static int getNewScheduledTaskID()
	{
		final String METHOD = "getNewScheduledTaskID";
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		int id = -1;
		try
		{
			StringBuilder sb = new StringBuilder();
			// When the table is empty this returns 1 at once. That early return still runs the
			// finally block, which closes this result set and the handler.
			sb.append("Select COUNT(*) FROM ").append("REPMGR.SCHEDULEDTASK");
			String q = sb.toString();
			rs = db.query(q);

			if(rs.next())
			{
				int count = rs.getInt(1);
				if(count <= 0)
				{
					return 1;
				}
			}

			// The first result set is closed here because rs is reassigned by the second query,
			// and the finally block can only close the last value of rs.
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{
					RMLog.log.exception(CLASSNAME, METHOD + "rs.close", e); //$NON-NLS-1$
				}
			}

			sb = new StringBuilder();
			sb.append("SELECT ").append("ID").append(" "); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("FROM ").append("REPMGR.SCHEDULEDTASK").append(" "); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("WHERE ").append("ID").append(" IN "); //$NON-NLS-1$ //$NON-NLS-2$
			// The subquery picks the largest ID and the outer select returns that row's ID. With
			// IDs 3, 7 and 9 the result is 9, and the method yields 9 + 1 = 10.
			sb.append("(SELECT MAX(").append("ID").append(") "); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("ID").append(" FROM ").append("REPMGR.SCHEDULEDTASK").append(")"); //$NON-NLS-1$ //$NON-NLS-2$
			q = sb.toString();
			rs = db.query(q);
			if(rs.next())
			{
				int max = rs.getInt(1);
				id = max + 1;
			}
			else
			{
				// If no row comes back, the method returns 1, the same as the empty-table case.
				return 1;
			}
		}
		catch(SQLException sqle)
		{
			// SQL and database errors are logged rather than thrown. The method then returns id,
			// still -1 from its initial value.
			RMLog.log.exception(CLASSNAME, METHOD, sqle);
		}
		catch(CSMDBException e)
		{
			RMLog.log.exception(CLASSNAME, METHOD, e);
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{
					RMLog.log.exception(CLASSNAME, METHOD + "rs.close", e); //$NON-NLS-1$
				}
			}
			try
			{
				db.close();
			}
			catch(CSMDBException e)
			{
				RMLog.log.exception(CLASSNAME, METHOD, e);
			}
		}
		return id;
	}

	/**
	 * This method retrieves a scheduled task from the database.
	 * 
	 * @param taskid
	 * @return The scheduled task object
	 * @throws CSMDBException
	 * @throws SQLException
	 */
	public static ScheduledTask getScheduledTask(int taskid) throws CSMDBException, SQLException
	{
		final String METHOD = "getScheduledTask";
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;

		try
		{
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ").append("ID").append(", "); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("NAME").append(", "); //$NON-NLS-1$
			sb.append("DESCRIPTION").append(", "); //$NON-NLS-1$
			sb.append("SCHEDULE").append(", "); //$NON-NLS-1$
			sb.append("LASTRUN").append(", "); //$NON-NLS-1$
			sb.append("NEXTRUN").append(", "); //$NON-NLS-1$
			sb.append("TAKELOG").append(", "); //$NON-NLS-1$
			sb.append("ENABLED").append(", "); //$NON-NLS-1$
			sb.append("OFFSET").append(", "); //$NON-NLS-1$
			sb.append("PENDINGAPPROVAL").append(", "); //$NON-NLS-1$
			sb.append("RUNTASKONSUCCESS").append(", "); //$NON-NLS-1$
			sb.append("RUNTASKONFAILURE").append(" "); //$NON-NLS-1$
			sb.append("FROM ").append("REPMGR.SCHEDULEDTASK").append(" "); //$NON-NLS-1$ //$NON-NLS-2$
			// The task id is appended as a decimal integer literal. For taskid 42 the clause reads
			// WHERE ID = 42.
			sb.append("WHERE ").append("ID").append(" = ").append(Integer.toString(taskid)).append(""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			String q = sb.toString();

			rs = db.query(q);
			// Reading the rows also runs one more query per row for actions and one log lookup per
			// row, all while this result set is still open.
			List<ScheduledTask> tasks = getScheduledTasksFromResultSet(rs);
			// An unknown id yields no rows, so null is returned rather than an exception, and
			// callers must check for it. If several rows matched, only the first would be
			// returned.
			if(tasks.isEmpty())
			{
				return null;
			}
			return tasks.get(0);
		}
		finally
		{
			// The result set is closed before the handler that produced it. Close failures are
			// logged and swallowed, so they never replace the returned value or an exception
			// already propagating.
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{
					RMLog.log.exception(CLASSNAME, METHOD + "rs.close", e); //$NON-NLS-1$
				}
			}
			try
			{
				db.close();
			}
			catch(CSMDBException e)
			{
				RMLog.log.exception(CLASSNAME, METHOD, e);
			}
		}
	}

	/**
	 * This method retrieves all scheduled tasks from the database
	 * 
	 * @return The list of scheduled tasks
	 * @throws CSMDBException
	 * @throws SQLException
	 */
	public static List<ScheduledTask> getAllScheduledTasks() throws CSMDBException, SQLException
	{
		final String METHOD = "getScheduledTask";
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;

		try
		{
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ").append("ID").append(", "); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("NAME").append(", "); //$NON-NLS-1$
			sb.append("DESCRIPTION").append(", "); //$NON-NLS-1$
			sb.append("SCHEDULE").append(", "); //$NON-NLS-1$
			sb.append("LASTRUN").append(", "); //$NON-NLS-1$
			sb.append("NEXTRUN").append(", "); //$NON-NLS-1$
			sb.append("TAKELOG").append(", "); //$NON-NLS-1$
			sb.append("ENABLED").append(", "); //$NON-NLS-1$
			sb.append("OFFSET").append(", "); //$NON-NLS-1$
			sb.append("PENDINGAPPROVAL").append(", "); //$NON-NLS-1$
			sb.append("RUNTASKONSUCCESS").append(", "); //$NON-NLS-1$
			sb.append("RUNTASKONFAILURE").append(" "); //$NON-NLS-1$
			// There is no WHERE or ORDER BY, so every row comes back in whatever order the
			// database yields.
			sb.append("FROM ").append("REPMGR.SCHEDULEDTASK"); //$NON-NLS-1$
			String q = sb.toString();

			rs = db.query(q);
			// An empty table gives an empty list, never null.
			List<ScheduledTask> tasks = getScheduledTasksFromResultSet(rs);
			return tasks;
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{
					RMLog.log.exception(CLASSNAME, METHOD + "rs.close", e); //$NON-NLS-1$
				}
			}
			try
			{
				db.close();
			}
			catch(CSMDBException e)
			{
				RMLog.log.exception(CLASSNAME, METHOD, e);
			}
		}
	}

	/**
	 * This method builds scheduled task objects from a result set returned from a database query
	 * 
	 * @param rs
	 *            The result set
	 * @return The list of scheduled tasks
	 * @throws SQLException
	 * @throws CSMDBException
	 */
	private static List<ScheduledTask> getScheduledTasksFromResultSet(ResultSet rs) throws SQLException, CSMDBException
	{
		List<ScheduledTask> tasks = new ArrayList<ScheduledTask>();

		// Columns are read by position 1 to 12. The caller's SELECT must therefore list ID, NAME,
		// DESCRIPTION, SCHEDULE, LASTRUN, NEXTRUN, TAKELOG, ENABLED, OFFSET, PENDINGAPPROVAL,
		// RUNTASKONSUCCESS and RUNTASKONFAILURE in exactly that order; both query methods in this
		// class do.
		while(rs.next())
		{
			int id = rs.getInt(1);
			String name = rs.getString(2);
			String description = rs.getString(3);

			String scheduleJSON = rs.getString(4);
			// The SCHEDULE column holds JSON text, which TaskScheduleFactory turns into the
			// schedule object.
			TaskSchedule schedule = TaskScheduleFactory.buildFromJSON(scheduleJSON);

			Timestamp lastRunTimestamp = rs.getTimestamp(5);
			// A SQL NULL timestamp stays null instead of becoming a Date, so a task with no
			// recorded run has a null last run; the next-run column below is handled the same way.
			Date lastRun = (lastRunTimestamp == null ? null : new java.util.Date(lastRunTimestamp.getTime()));

			Timestamp nextRunTimestamp = rs.getTimestamp(6);
			Date nextRun = (nextRunTimestamp == null ? null : new java.util.Date(nextRunTimestamp.getTime()));

			// Per JDBC, getBoolean returns false and getInt returns 0 for a SQL NULL. A NULL flag
			// therefore reads as false, and a NULL offset or follow-on task id reads as 0.
			boolean takelog = rs.getBoolean(7);
			boolean enabled = rs.getBoolean(8);

			int offset = rs.getInt(9);
			String pendingapprovalStr = rs.getString(10);
			// The stored text is turned back into a TaskActionType. Null or unrecognised text
			// becomes NONE rather than failing.
			TaskActionDCEvent.TaskActionType pendingapproval = determineTaskActionTypeEnum(pendingapprovalStr);
			int runTaskOnSuccess = rs.getInt(11);
			int runTaskOnFailure = rs.getInt(12);

			// This opens a separate handler and query for each task while rs is still being
			// iterated.
			ScheduledActionOption[] actions = getScheduledActionOptionsForTask(id);

			// Build list of past events
			LogEventBundle bundle = LogDB.getLogDB(DB.getDB().getDatasource()).getRecentTaskEvents(id, 1000);
			LogEvent[] events = bundle.getQueryEvents();
			ArrayList<CmdResult> messages = null;
			// A null or empty event array still produces an empty list, so every task is built
			// with a non-null message list.
			if(events == null || events.length == 0)
			{
				messages = new ArrayList<CmdResult>();
			}
			else
			{
				messages = new ArrayList<CmdResult>(events.length);
				// Create a row for each log in the response
				for(int i = 0; i < events.length; i++)
				{
					// Null entries are skipped, so the list can be shorter than the array. The
					// array length only sets the list's initial capacity.
					if(events[i] == null)
						continue;
					CmdResult result = events[i].toCmdResult();
					messages.add(result);
				}
			}

			ScheduledTask task = new ScheduledTask(id, name, description, schedule, takelog, enabled, lastRun, nextRun, messages, runTaskOnSuccess, runTaskOnFailure, actions);
			task.setOffset(offset);
			task.setPendingApproval(pendingapproval, false);

			tasks.add(task);
		}

		return tasks;
	}

	/**
	 * Compares the text with each constant's toString, ignoring case, and returns the first match.
	 * Because equalsIgnoreCase(null) is false, null text falls through to NONE, as does any text
	 * matching no constant.
	 */
	private static TaskActionDCEvent.TaskActionType determineTaskActionTypeEnum(String type)
	{
		for(TaskActionDCEvent.TaskActionType enumVal : TaskActionDCEvent.TaskActionType.values())
		{
			if(enumVal.toString().equalsIgnoreCase(type))
			{
				return enumVal;
			}
		}
		return TaskActionDCEvent.TaskActionType.NONE;
	}

	/**
	 * Builds one task's action options from the scheduled action table, in the order the rows come
	 * back, and returns them as an array. A task with no action rows gives an empty array, not
	 * null.
	 */
	private static ScheduledActionOption[] getScheduledActionOptionsForTask(int id) throws CSMDBException, SQLException
	{
		final String METHOD = "getScheduledActionOptionsForTask";
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;

		try
		{
			ArrayList<ScheduledActionOption> actions = new ArrayList<ScheduledActionOption>();

			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ").append("TASKID").append(", "); //$NON-NLS-1$
			sb.append("SEQUENCE").append(", "); //$NON-NLS-1$
			sb.append("SESSION").append(", "); //$NON-NLS-1$
			sb.append("TYPE").append(", "); //$NON-NLS-1$
			sb.append("OPTIONS").append(" "); //$NON-NLS-1$
			sb.append("FROM ").append("REPMGR.SCHEDULEDACTION").append(" "); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("WHERE ").append("TASKID").append(" = ").append(Integer.toString(id)).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("ORDER BY ").append("TASKID").append(" ASC"); //$NON-NLS-1$
			String q = sb.toString();

			rs = db.query(q);
			while(rs.next())
			{
				// Only columns 3 to 5 are read. TASKID and SEQUENCE are selected but not passed to
				// the factory.
				String session = rs.getString(3);
				String type = rs.getString(4);
				String options = rs.getString(5);

				ScheduledActionOption action = ScheduledActionOptionFactory.createActionOption(type, session, options);
				// When the factory returns null for a type, the type is traced and the null is
				// still added. The returned array can therefore contain null entries.
				if(action == null)
				{
					Log.trace(CLASSNAME, METHOD, "Unable to find action " + type);
				}
				actions.add(action);
			}
			// toArray fills the presized array and returns it, so the array length equals the
			// number of rows read.
			ScheduledActionOption[] actionArray = new ScheduledActionOption[actions.size()];
			actionArray = actions.toArray(actionArray);
			return actionArray;
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{
					Log.exception(CLASSNAME, METHOD + "rs.close", e); //$NON-NLS-1$
				}
			}
			try
			{
				db.close();
			}
			catch(CSMDBException e)
			{
				Log.exception(CLASSNAME, METHOD, e);
			}
		}
	}

	/**
	 * Deletes a scheduled task by id. Its action rows are removed through one handler, then the
	 * task row through a second.
	 */
	public static void removeScheduledTask(int id) throws CSMDBException
	{
		final String METHOD = "removeScheduledTask";
		
		// Remove the task's actions first
		removeScheduledActionsFromTask(id);

		// If deleting the actions throws, the exception leaves the method before this point and
		// the task row is not touched.
		DBCmdHandler db = new DBCmdHandler();
		StringBuilder remove = new StringBuilder();
		remove.append("DELETE FROM ").append("REPMGR.SCHEDULEDTASK").append(" "); //$NON-NLS-1$ //$NON-NLS-2$
		remove.append(" WHERE ").append("ID");
		remove.append(" = ").append(Integer.toString(id)); //$NON-NLS-1$
		String iStr = remove.toString();
		// The statement text is logged at debug level before it runs.
		Log.debug(CLASSNAME, METHOD, iStr);
		try
		{
			// null is passed as the bind values because the statement has no placeholders; the id
			// is already in the text.
			db.update(iStr, null, true);
		}
		finally
		{
			try
			{
				db.close();
			}
			catch(CSMDBException csmdbe)
			{
				Log.exception(CLASSNAME, METHOD, csmdbe);
			}
		}
	}

	/**
	 * This method removes all scheduled actions of a task from the database.
	 * 
	 * @param taskid
	 *            The taskid to remove the actions from
	 * @throws CSMDBException
	 */
	private static void removeScheduledActionsFromTask(int taskid) throws CSMDBException
	{
		final String METHOD = "removeScheduledActionsFromTask";

		DBCmdHandler db = new DBCmdHandler();
		StringBuilder remove = new StringBuilder();
		remove.append("DELETE FROM ").append("REPMGR.SCHEDULEDACTION").append(" "); //$NON-NLS-1$ //$NON-NLS-2$
		remove.append(" WHERE ").append("TASKID"); //$NON-NLS-1$
		remove.append("= ").append(Integer.toString(taskid)); //$NON-NLS-1$
		String iStr = remove.toString();
		Log.debug(CLASSNAME, METHOD, iStr);
		try
		{
			// Every action row with this task id is deleted in one statement, through a handler
			// that is closed even if the update throws.
			db.update(iStr, null, true);
		}
		finally
		{
			try
			{
				db.close();
			}
			catch(CSMDBException csmdbe)
			{
				Log.exception(CLASSNAME, METHOD, csmdbe);
			}
		}
	}

	/**
	 * Inserts a backup info row holding only the session name, backup sequence and recovery
	 * sequence. The last-backup, last-recovered and scheduled task id columns start as NULL.
	 * updateBackupInfo later writes the backup and recovery columns, keyed by session and backup
	 * sequence.
	 */
	public static void insertBackupInfo(BackupInfo backupInfo) throws CSMDBException, SQLException
	{
		final String METHOD = "insertBackupInfo";
		DBCmdHandler db = new DBCmdHandler();

		StringBuilder insert = new StringBuilder();
		Object[] objects = null;
		insert.append("INSERT INTO ").append("REPMGR.BACKUPINFO").append("("); //$NON-NLS-1$ //$NON-NLS-2$
		insert.append("SESSION").append(", "); //$NON-NLS-1$
		insert.append("BACKUPSEQUENCE").append(", "); //$NON-NLS-1$
		insert.append("RECOVERYSEQUENCE").append(", "); //$NON-NLS-1$
		insert.append("LASTBACKUPID").append(", "); //$NON-NLS-1$
		insert.append("LASTBACKUPTIME").append(", "); //$NON-NLS-1$
		insert.append("LASTRECOVEREDBACKUP").append(", "); //$NON-NLS-1$
		insert.append("LASTRECOVEREDBACKUPID").append(","); //$NON-NLS-1$
		// The three placeholders bind by position to the array on the next line. That array must
		// stay in the order SESSION, BACKUPSEQUENCE, RECOVERYSEQUENCE.
		insert.append("SCHEDULEDTASKID").append(") values(?, ?, ?, NULL, NULL, NULL, NULL, NULL) "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		objects = new Object[] { backupInfo.getSessionName(), backupInfo.getBackupSequence(), backupInfo.getBackupRecoverySequence() };

		String iStr = insert.toString();
		Log.debug(CLASSNAME, METHOD, iStr);

		try
		{
			db.update(iStr, objects, true);
		}
		finally
		{
			try
			{
				db.close();
			}
			catch(CSMDBException csmdbe)
			{
				Log.exception(CLASSNAME, METHOD, csmdbe);
			}
		}

	}

	/**
	 * Looks up the backup info row for a session and backup sequence, binding both as parameters.
	 * Returns null when no row matches.
	 */
	public static BackupInfo getBackupInfo(String session, String backupSeq) throws CSMDBException, SQLException
	{
		final String METHOD = "getBackupInfo";
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		BackupInfo bu = null;
		try
		{
			StringBuilder sb = new StringBuilder();
			// buildBackupInfo receives this result set, so it gets exactly the columns listed here
			// in this order.
			sb.append("SELECT ").append("SESSION").append(", "); //$NON-NLS-1$
			sb.append("BACKUPSEQUENCE").append(", "); //$NON-NLS-1$
			sb.append("RECOVERYSEQUENCE").append(", "); //$NON-NLS-1$
			sb.append("LASTBACKUPTIME").append(", "); //$NON-NLS-1$
			sb.append("LASTRECOVEREDBACKUP").append(", ");  //$NON-NLS-1$
			sb.append("LASTBACKUPID").append(", "); //$NON-NLS-1$
			sb.append("LASTRECOVEREDBACKUPID").append(" "); //$NON-NLS-1$
			sb.append("FROM ").append("REPMGR.BACKUPINFO").append(" "); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("WHERE ").append("SESSION").append(" = ? "); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("AND ").append("BACKUPSEQUENCE").append(" = ? "); //$NON-NLS-1$ //$NON-NLS-2$
			String q = sb.toString();

			rs = db.query(q, new Object[] { session, backupSeq });

			// If several rows match, each is built in turn and the last one is returned.
			while(rs.next())
			{
				bu = buildBackupInfo(rs);
			}
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{
					RMLog.log.exception(CLASSNAME, METHOD + "rs.close", e); //$NON-NLS-1$
				}
			}
			try
			{
				db.close();
			}
			catch(CSMDBException e)
			{
				Log.exception(CLASSNAME, METHOD, e);
			}
		}
		return bu;
	}

	/**
	 * Overwrites the backup and recovery fields of the row keyed by session name and backup
	 * sequence. Returns true when the update reports at least one row; for example, a pair with no
	 * stored row gives a count of 0 and false.
	 */
	public static boolean updateBackupInfo(BackupInfo bi, boolean refresh) throws CSMDBException, SQLException
	{
		final String METHOD = "updateBackupInfo";
		DBCmdHandler db = new DBCmdHandler();

		StringBuilder update = new StringBuilder();

		// Each value is added right after its placeholder is appended, keeping the SET values in
		// step with the question marks. The session and sequence values go last because their
		// placeholders come last, in the WHERE clause.
		ArrayList<Object> objects = new ArrayList<Object>();
		update.append("UPDATE ").append("REPMGR.BACKUPINFO").append(" SET "); //$NON-NLS-1$ //$NON-NLS-2$
		update.append("LASTBACKUPID").append("= ?, "); //$NON-NLS-1$
		objects.add(Integer.valueOf(bi.getLastBackupID()));
		update.append("LASTBACKUPTIME").append("= ?, "); //$NON-NLS-1$
		objects.add(bi.getLastBackupTime());
		update.append("RECOVERYSEQUENCE").append("= ?, "); //$NON-NLS-1$
		objects.add(bi.getBackupRecoverySequence());
		update.append("LASTRECOVEREDBACKUP").append("= ?, "); //$NON-NLS-1$
		objects.add(bi.getLastRecoveredBackup());
		update.append("LASTRECOVEREDBACKUPID").append("= ? "); //$NON-NLS-1$
		objects.add(Integer.valueOf(bi.getLastRecoveredBackupID()));
		update.append("WHERE ").append("SESSION").append(" = ? "); //$NON-NLS-1$ //$NON-NLS-2$
		update.append("AND ").append("BACKUPSEQUENCE").append(" = ? "); //$NON-NLS-1$ //$NON-NLS-2$
		objects.add(bi.getSessionName());
		objects.add(bi.getBackupSequence());

		String iStr = update.toString();
		Log.debug(CLASSNAME, METHOD, iStr);
		int count;
		try
		{
			// Unlike the other writes, this update passes no third argument and keeps the returned
			// count. If the update throws, count is never used, and the exception propagates after
			// the handler is closed.
			count = db.update(iStr, objects.toArray());
		}
		finally
		{
			try
			{
				db.close();
			}
			catch(CSMDBException csmdbe)
			{
				Log.exception(CLASSNAME, METHOD, csmdbe);
			}
		}
		return count > 0;
	}

	/**
	 * Deletes the backup info row for a session and backup sequence, binding both as parameters
	 * rather than appending them to the text.
	 */
	public static void removeBackupInfo(String session, String seq) throws CSMDBException
	{
		final String METHOD = "removeBackupInfo";

		DBCmdHandler db = new DBCmdHandler();
		StringBuilder remove = new StringBuilder();
		remove.append("DELETE FROM ").append("REPMGR.BACKUPINFO").append(" "); //$NON-NLS-1$ //$NON-NLS-2$
		remove.append(" WHERE ").append("SESSION"); //$NON-NLS-1$
		remove.append(" = ? "); //$NON-NLS-1$
		remove.append(" AND ").append("BACKUPSEQUENCE"); //$NON-NLS-1$
		remove.append(" = ? "); //$NON-NLS-1$
		String iStr = remove.toString();
		Log.debug(CLASSNAME, METHOD, iStr);
		try
		{
			db.update(iStr, new Object[] { session, seq }, true);
		}
		finally
		{
			try
			{
				db.close();
			}
			catch(CSMDBException csmdbe)
			{
				Log.exception(CLASSNAME, METHOD, csmdbe);
			}
		}
	}

	/**
	 * Inserts one backup result row for the session, backup sequence and backup id, then records
	 * each backup volume with its own insertBackupVolume call.
	 */
	public static void insertBackupResult(BackupResult br, String backupSeq, Collection<BackupVolume> backupVolumes) throws CSMDBException, SQLException
	{
		final String METHOD = "insertBackupResult";
		DBCmdHandler db = new DBCmdHandler();

		StringBuilder insert = new StringBuilder();
		Object[] objects = null;
		insert.append("INSERT INTO ").append("REPMGR.BACKUPRESULT").append("("); //$NON-NLS-1$ //$NON-NLS-2$
		insert.append("SESSION").append(", "); //$NON-NLS-1$
		insert.append("BACKUPSEQUENCE").append(", "); //$NON-NLS-1$
		insert.append("BACKUPID").append(", "); //$NON-NLS-1$
		insert.append("BACKUPTIME").append(", "); //$NON-NLS-1$
		insert.append("ALLVOLSBACKEDUP").append(", "); //$NON-NLS-1$
		insert.append("LASTRESULTMSGKEY").append(", "); //$NON-NLS-1$
		insert.append("LASTRESULTINSERTS").append(", "); //$NON-NLS-1$
		insert.append("LASTRESULTTIME").append(") values(?, ?, ?, ?, ?, ?, ?, ?) "); //$NON-NLS-1$ //$NON-NLS-2$
		// The result's base date becomes the SQL timestamp stored in LASTRESULTTIME. The message
		// key and inserts come from the same BackupResult.
		Timestamp sqlTimestamp = new Timestamp(br.getBaseDate().getTime());
		String msgkey = br.getMsgKey();
		String[] inserts = br.getInserts();
		
		// The values bind by position, so this array must follow the column list above one for
		// one.
		objects = new Object[] { br.getSession(), backupSeq, br.getBackupID(), "", br.areAllVolumesBackedUp(), msgkey, inserts, sqlTimestamp };
		
		String iStr = insert.toString();
		Log.debug(CLASSNAME, METHOD, iStr);
		try
		{
			db.update(iStr, objects, true);
		}
		finally
		{
			try
			{
				db.close();
			}
			catch(CSMDBException csmdbe)
			{
				Log.exception(CLASSNAME, METHOD, csmdbe);
			}
		}
		// Volume rows are written only after the result insert has returned and its handler is
		// closed. An exception from that insert skips every volume. An empty collection writes
		// only the result row.
		for(BackupVolume vol : backupVolumes)
		{
			insertBackupVolume(br.getSession(), backupSeq, br.getBackupID(), vol.getVolumeID(), vol);
		}
	}

	/**
	 * Returns every backup result row for a session and backup sequence, one BackupResult per row,
	 * in the order the database yields. When nothing matches, the list is empty, never null.
	 */
	public static List<BackupResult> findBackupResultsBySessionAndSequence(String session, String backupSeq) throws CSMDBException, SQLException
	{
		final String METHOD = "getBackupResult";
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		List<BackupResult> allBackups = new ArrayList<BackupResult>();
		BackupResult br = null;

		try
		{
			StringBuilder sb = new StringBuilder();
			// buildBackupResult receives exactly these columns in this order. BACKUPSEQUENCE is
			// used only as a filter and is not selected.
			sb.append("SELECT ").append("SESSION").append(", "); //$NON-NLS-1$
			sb.append("BACKUPID").append(", "); //$NON-NLS-1$
			sb.append("ALLVOLSBACKEDUP").append(", "); //$NON-NLS-1$
			sb.append("LASTRESULTMSGKEY").append(", "); //$NON-NLS-1$
			sb.append("LASTRESULTINSERTS").append(", "); //$NON-NLS-1$
			sb.append("LASTRESULTTIME").append(" "); //$NON-NLS-1$
			sb.append("FROM ").append("REPMGR.BACKUPRESULT").append(" "); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("WHERE ").append("SESSION").append(" = ? "); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("AND ").append("BACKUPSEQUENCE").append(" = ? "); //$NON-NLS-1$ //$NON-NLS-2$
			String q = sb.toString();

			rs = db.query(q, new Object[] { session, backupSeq });

			// Each row is built and appended in turn, so the list keeps the result set's order.
			while(rs.next())
			{
				br = buildBackupResult(rs);
				allBackups.add(br);
			}
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{
					Log.exception(CLASSNAME, METHOD + "rs.close", e); //$NON-NLS-1$
				}
			}
			try
			{
				db.close();
			}
			catch(CSMDBException e)
			{
				Log.exception(CLASSNAME, METHOD, e);
			}
		}
		return allBackups;
	}

}
