package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.csv.CSVReader;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.servlet.table.AddCopySetTable;
import com.ibm.storage.csm.system.Session;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the copy sets of a CSV file (as ExportCopySetsCommand writes it: a row of role names, then
 * a row of volumes per copy set; # starts a comment) and matches them into the cached add copy
 * sets table of the key.
 */
public class ImportCopySetsCommand extends Command {
	private final InputStream input;
	private final String tableKey;
	private final Session session;
	private final ClientProcessor client;

	public ImportCopySetsCommand(InputStream input, String tableKey, Session session, ClientProcessor client) {
		this.input = input;
		this.tableKey = tableKey;
		this.session = session;
		this.client = client;
	}

	/**
	 * @return the rows of volumes of the file; comments, empty rows and the row of role names left
	 *         out
	 */
	static List<String[]> readCopySets(InputStream input, Session session) throws java.io.IOException {
		List<String[]> copySets = new ArrayList<String[]>();
		CSVReader reader = new CSVReader(input);
		String[] row;
		while ((row = reader.readRow()) != null) {
			if (row.length == 0 || row[0].trim().isEmpty() || row[0].trim().startsWith("#")
					|| Arrays.asList(session.getRoles()).contains(row[0].trim())) {
				continue;
			}
			for (int i = 0; i < row.length; i++) {
				row[i] = row[i].trim();
			}
			copySets.add(row);
		}
		return copySets;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId, session.getSessionName());
		try {
			AddCopySetTable table = MultiMatchCopySetsCommand.getTable(session, tableKey);
			long numValid = 0;
			for (String[] volumes : readCopySets(input, session)) {
				numValid += MultiMatchCopySetsCommand.match(this, session, client, table, volumes);
			}
			table.sort(1, 0, 1);
			setOutput(MultiMatchCopySetsCommand.resultXML(tableKey, numValid, table));
		}
		catch (Exception e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
