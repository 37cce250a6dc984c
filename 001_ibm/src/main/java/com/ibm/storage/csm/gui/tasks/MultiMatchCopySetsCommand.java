package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.results.query.CopySetMatches;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.servlet.table.AddCopySetTable;
import com.ibm.storage.csm.gui.servlet.table.CachedTableManager;
import com.ibm.storage.csm.gui.servlet.table.Row;
import com.ibm.storage.csm.system.Session;

/**
 * Matches copy sets the user listed, each by its volumes, one per role, into the cached add copy
 * sets table of the key. ids holds the copy sets separated by ";", the volumes of one separated
 * by ",".
 */
public class MultiMatchCopySetsCommand extends Command {
	private final Session session;
	private final String ids;
	private final ClientProcessor client;
	private final String tableKey;

	public MultiMatchCopySetsCommand(Session session, String ids, ClientProcessor client, String tableKey) {
		this.session = session;
		this.ids = ids;
		this.client = client;
		this.tableKey = tableKey;
	}

	/**
	 * @return the add copy sets table of the key, made and cached when there is none
	 */
	static AddCopySetTable getTable(Session session, String tableKey) {
		CachedTableManager ctm = CachedTableManager.getInstance();
		synchronized (ctm) {
			if (ctm.getCachedTable(tableKey) instanceof AddCopySetTable) {
				return (AddCopySetTable) ctm.getCachedTable(tableKey);
			}
			AddCopySetTable table = new AddCopySetTable(0, session.getRoles().length);
			ctm.insertCachedTable(tableKey, table);
			return table;
		}
	}

	/**
	 * Asks the server for the copy sets the volumes make in the session and adds them to the
	 * table.
	 * 
	 * @return the number of valid copy sets added
	 */
	static long match(Command command, Session session, ClientProcessor client, AddCopySetTable table, String[] volumes)
			throws CSMException {
		CopySetMatches matches = command.getClient().getECMgr().getCopySetMatches(session.getSessionName(), volumes);
		command.addResult(matches);
		synchronized (table) {
			for (CopySet copySet : matches.getCopySets()) {
				Row row = session.copySetToAddCopySetRow(copySet, table.createRow(copySet), client);
				if (row != null) {
					table.addRow(row);
				}
			}
		}
		return matches.getValidCount();
	}

	/**
	 * The output of a match: the key of the table, the valid copy sets and the rows.
	 */
	static String resultXML(String tableKey, long numValid, AddCopySetTable table) {
		return "<result id=\"matchCopySets\" key=\"" + tableKey + "\" numValid=\"" + numValid + "\" numRows=\"" + table.getNumRows()
				+ "\" ></result>";
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId, session.getSessionName());
		try {
			AddCopySetTable table = getTable(session, tableKey);
			long numValid = 0;
			for (String copySet : ids.split(";")) {
				if (!copySet.trim().isEmpty()) {
					numValid += match(this, session, client, table, copySet.trim().split("\\s*,\\s*"));
				}
			}
			table.sort(1, 0, 1);
			setOutput(resultXML(tableKey, numValid, table));
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
