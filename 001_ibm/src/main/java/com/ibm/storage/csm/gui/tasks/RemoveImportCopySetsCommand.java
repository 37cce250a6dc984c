/*
 * Reads copy-set rows from a CSV stream and looks up the session's copy set of each row by its
 * first volume. Each copy set found becomes a selected row of a new remove copy sets table, cached
 * under the key.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.results.query.CopysetInfo;
import com.ibm.storage.csm.gui.hw.StorageDeviceHandler;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.servlet.table.CachedTableManager;
import com.ibm.storage.csm.gui.servlet.table.RemoveCopySetsTable;
import com.ibm.storage.csm.system.Session;

import java.io.InputStream;

/**
 * Reads copy sets from a CSV file (as ImportCopySetsCommand does) and puts those of the session
 * into a remove copy sets table cached under the key, all selected.
 */
public class RemoveImportCopySetsCommand extends Command {
	private final InputStream input;
	private final String tableKey;
	private final Session session;
	private final ClientProcessor client;

	public RemoveImportCopySetsCommand(InputStream input, String tableKey, Session session, ClientProcessor client) {
		this.input = input;
		this.tableKey = tableKey;
		this.session = session;
		this.client = client;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId, session.getSessionName());
		try {
			RemoveCopySetsTable table = new RemoveCopySetsTable(0, session.getRoles().length);
			// The table is cached before the file is read, so if reading fails partway, the key
			// still holds the rows added so far.
			CachedTableManager.getInstance().insertCachedTable(tableKey, table);
			for (String[] volumes : ImportCopySetsCommand.readCopySets(input, session)) {
				// Only the first volume of a row is used. readCopySets keeps only rows with a
				// non-blank first cell, so volumes[0] always exists.
				CopysetInfo info = StorageDeviceHandler.getCopySet(session.getSessionName(), volumes[0]);
				// A failed lookup, or a volume in no copy set of the session, adds its result and
				// skips the row; the other rows go on.
				if (!info.isSuccessful() || info.getCopysets() == null || info.getCopysets().length == 0) {
					addResult(info);
					continue;
				}
				for (CopySet copySet : info.getCopysets()) {
					// The rows start selected, so every imported copy set is set for removal
					// unless the user clears it.
					table.addRow(QueryCopySetsTableCommand.createRow(session, copySet, client, true));
				}
			}
			setOutput("<result id=\"getCopySets\" key=\"" + tableKey + "\" numRows=\"" + table.getNumRows() + "\" ></result>");
		}
		catch (Exception e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
