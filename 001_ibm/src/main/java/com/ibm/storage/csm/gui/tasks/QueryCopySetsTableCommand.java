/*
 * Fills a cached remove copy sets table with the copy sets of a session, chosen by a filter.
 * doWork picks the StorageDeviceHandler query from the filter's form, and on success turns each
 * copy set into an unselected row through createRow. It caches the table under the key and outputs
 * the key and row count. createRow is also used when copy sets from a file are read for removal.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.results.query.CopysetInfo;
import com.ibm.storage.csm.gui.hw.StorageDeviceHandler;
import com.ibm.storage.csm.gui.hw.Volume;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.servlet.table.CachedTableManager;
import com.ibm.storage.csm.gui.servlet.table.RemoveCopySetsTable;
import com.ibm.storage.csm.gui.servlet.table.Row;
import com.ibm.storage.csm.gui.util.ElementIdUtils;
import com.ibm.storage.csm.system.Session;

/**
 * Reads the copy sets of a session that the filter names (all for "*", those of a storage system,
 * of a subsystem, or the one of a volume) into a remove copy sets table cached under the key.
 */
public class QueryCopySetsTableCommand extends Query {
	private final Session session;
	private final String filter;
	private final ClientProcessor client;
	private final String tableKey;

	public QueryCopySetsTableCommand(Session session, String filter, ClientProcessor client, String tableKey) {
		this.session = session;
		this.filter = filter;
		this.client = client;
		this.tableKey = tableKey;
	}

	/**
	 * @return a row of the volumes of the copy set, one column per role, linked to it
	 */
	static Row createRow(Session session, CopySet copySet, ClientProcessor client, boolean selected) {
		// There is one column per session role; the copy set's i-th element fills column i.
		String[] values = new String[session.getRoles().length];
		for (int i = 0; i < values.length; i++) {
			// Missing elements leave empty cells, and extra elements are dropped. With 3 roles and
			// a copy set of 2 volumes, the row is [XML of vol 1, XML of vol 2, ""].
			values[i] = i < copySet.getElements().size() ? new Volume(copySet.getElements().get(i)).getAsXML(client.getLocale()) : "";
		}
		Row row = new Row(values);
		row.setLinkedObject(copySet);
		row.setSelected(selected);
		return row;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId, session.getSessionName() + " " + filter);
		try {
			CopysetInfo info;
			String sessionName = session.getSessionName();
			// Null, empty or "*" means every copy set of the session; the IDs are tested in this
			// order because only the last branch takes any other text.
			if (filter == null || "*".equals(filter) || filter.isEmpty()) {
				info = StorageDeviceHandler.getCopySets(sessionName, null, null);
			} else if (ElementIdUtils.isVolumeId(filter)) {
				// A volume ID finds the single copy set that volume belongs to.
				info = StorageDeviceHandler.getCopySet(sessionName, filter);
			} else if (ElementIdUtils.isSubsystemId(filter)) {
				// A subsystem ID is passed with its device ID, so the query is narrowed to that
				// subsystem of its storage system.
				info = StorageDeviceHandler.getCopySets(sessionName, ElementIdUtils.getDeviceId(filter), filter);
			} else {
				// Any other text is taken as a storage system ID.
				info = StorageDeviceHandler.getCopySets(sessionName, filter, null);
			}
			addResult(info);
			// On a failed query, no table is cached and no output is set; the caller sees only the
			// failed result.
			if (info.isSuccessful()) {
				RemoveCopySetsTable table = new RemoveCopySetsTable(0, session.getRoles().length);
				for (CopySet copySet : info.getCopysets()) {
					table.addRow(createRow(session, copySet, client, false));
				}
				CachedTableManager.getInstance().insertCachedTable(tableKey, table);
				setOutput("<result id=\"getCopySets\" key=\"" + tableKey + "\" numRows=\"" + table.getNumRows() + "\" ></result>");
			}
		}
		catch (RuntimeException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
