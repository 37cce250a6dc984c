/*
 * Exports a session's copy sets to a timestamped CSV file under baseDir/exportdir. It first checks
 * that the GUI model knows the session and that the copy-set query succeeded, recording the
 * failing result and stopping otherwise. It then writes a comment line with the session name, a
 * header of role names, and one line of element IDs per copy set. On success it records IWNG3000I
 * and sets output naming the file.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.results.query.CopysetInfo;
import com.ibm.storage.csm.gui.hw.StorageDeviceHandler;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.system.Session;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the copy sets of a session to a CSV file in the export directory: a comment with the
 * session, the row of role names, then the volumes of each copy set. The output names the file.
 */
public class ExportCopySetsCommand extends Command {
	static final String EXPORT_DIR = "exportdir";
	private final String sessionName;
	private final String baseDir;
	private final String newline;

	public ExportCopySetsCommand(String sessionName, String baseDir, String newline) {
		this.sessionName = sessionName;
		this.baseDir = baseDir;
		this.newline = newline;
	}

	/**
	 * Quotes a value only when it holds a comma or a double quote, doubling inner quotes: a"b,c
	 * becomes "a""b,c".
	 */
	private static String csv(String value) {
		return value.contains(",") || value.contains("\"") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId, sessionName);
		Session session = csmSystem.getSession(sessionName);
		if (session == null) {
			addResult(new GUIXMLResult("IWNG3001E", new String[] { sessionName }));
			// Returning here writes no file and skips the exit log.
			return;
		}
		CopysetInfo info = StorageDeviceHandler.getCopySets(sessionName, null, null);
		if (!info.isSuccessful()) {
			addResult(info);
			return;
		}
		// Characters other than letters, digits, underscore and hyphen become underscores, so
		// session "A/B 1" gives a name starting "A_B_1_"; two exports of one session in the same
		// second share a name.
		String fileName = sessionName.replaceAll("[^A-Za-z0-9_-]", "_") + "_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date())
				+ ".csv";
		File dir = new File(baseDir, EXPORT_DIR);
		try {
			Files.createDirectories(dir.toPath());
			try (Writer out = new OutputStreamWriter(Files.newOutputStream(new File(dir, fileName).toPath()), StandardCharsets.UTF_8)) {
				out.write("#" + csv(sessionName) + newline);
				// Role names are joined without csv quoting, unlike the session name and element
				// IDs.
				out.write(String.join(",", session.getRoles()) + newline);
				for (CopySet copySet : info.getCopysets()) {
					StringBuilder row = new StringBuilder();
					for (Element element : copySet.getElements()) {
						// The separator goes before every element but the first, so three volumes
						// give id1,id2,id3.
						row.append(row.length() == 0 ? "" : ",").append(csv(element.getElementID()));
					}
					out.write(row + newline);
				}
			}
			addResult(new GUIXMLResult("IWNG3000I", new String[0]));
			// The page reads the file name from this output; it is set only after the writer has
			// closed.
			setOutput("<result id=\"exportCSV\" file=\"" + fileName + "\" ></result>");
		}
		catch (IOException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
