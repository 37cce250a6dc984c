package com.ibm.svc.cli.api.query;

import com.ibm.svc.cli.api.CliCommand;
import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.ReturnCodePrefixes;
import com.ibm.svc.cli.api.internal.CommandFailedException;
import com.ibm.svc.cli.api.internal.ForkFailedException;
import com.ibm.svc.cli.api.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Base for queries whose output is a pipe-separated table or stanza. The parse methods turn CLI
 * failure text into CommandFailedException.
 */
public abstract class AbstractQuery implements CliCommand {
	/** String suffix added to every query command to get a success echo string */
	public static final String ENDING_DELIMITER = "; echo 'done'";
	/**
	 * String suffix added to every query command to get the system date and time
	 */
	public static final String SVQUERYCLOCK = "; echo 'server_date|'$(svqueryclock)";
	/**
	 * String suffix added to every query command to get the system date and time
	 * on Unified system for query clock..
	 */
	public static final String SVQUERYCLOCK_V7000_UNIFIED = "; echo 'server_date|'$(cli tbcmd svcwrapper svqueryclock)";
	/** echo used as success token */
	protected static final String DONE_ECHO = "done";

	protected AbstractQuery() {
		super();
	}

	/**
	 * Hook called with the header column count. It does nothing here; subclasses may throw to
	 * reject unexpected output.
	 */
	protected void checkHeaderCount(int columns) throws CommandFailedException {}

	/**
	 * Takes in data table from the command line and converts it to a List of
	 * Maps. The keys into the Maps are the names of the columns. There is one
	 * element in the List for each row in the table.
	 * 
	 * @param tableOutput the table to be translated into a List of Maps
	 * @param stdErr the standard error output of the command
	 * @return a List of Maps where each element in the List is a Map of one
	 *         row's values.
	 * @throws CommandFailedException
	 */
	protected List<Map<String, String>> parseTable(String tableOutput, String stdErr)
			throws CommandFailedException {
		// tableOutput must be non-null. Trimming first lets trailing whitespace after the "done"
		// echo pass the end-token check.
		String data = tableOutput.trim();
		// Check if command failed with a known failure message
		if (ReturnCodePrefixes.hasKnownMessageKey(data)) {
			throw new CommandFailedException(
					ReturnCodePrefixes.getFailureMessage(data.trim()));
		}

		// Check if command failed with a known failure message in stdErr
		if (ReturnCodePrefixes.hasKnownMessageKey(stdErr)) {
			throw new CommandFailedException(
					ReturnCodePrefixes.getFailureMessage(stdErr.trim()));
		}
		// Fork and kill checks come after the known-message checks. A stderr holding a known
		// message key is therefore reported as a plain CommandFailedException.
		if (CliResult.isForkFailureMessage(stdErr)) {
			throw new ForkFailedException(stdErr.trim());
		}
		if (ReturnCodePrefixes.hasKilledMessageKey(stdErr)) {
			throw new CommandFailedException(
					ReturnCodePrefixes.getKilledMessage(stdErr.trim()));
		}

		List<Map<String, String>> objectMaps = new ArrayList<Map<String, String>>();
		// Output lacking the echoed "done" is treated as cut short, even when rows were present.
		if (!data.endsWith(DONE_ECHO)) {
			throw new CommandFailedException("IWNH1215E "
					+ "End token not found in the query results.");
		}
		// cut off the echo of the end token
		data = data.substring(0, data.length() - DONE_ECHO.length());
		// StringTokenizer skips empty lines, so blank lines never count as rows. Example:
		// "id|name\n0|vd0\ndone" gives one map {id=0, name=vd0}.
		StringTokenizer parser = new StringTokenizer(data, "\n");

		// Output of only "done" leaves nothing to parse. The result is an empty list, not an
		// error.
		if (!parser.hasMoreTokens()) {
			return objectMaps; // happens if there isn't even a header row
		}

		// the first ("token") is the header row
		String headerRow = parser.nextToken();
		String[] headerCols = getColumnsInRow(headerRow);
		this.checkHeaderCount(headerCols.length);
		while (parser.hasMoreTokens()) {
			String row = parser.nextToken();
			String[] columns = this.getColumnsInRow(row);
			// A row whose column count differs from the header is logged and dropped, and parsing
			// goes on with the next row.
			if (columns.length != headerCols.length) {
				Logger.error(this, "parseTable(String)",
						"Number of columns in current "
								+ "row ("
								+ columns.length
								+ ") does not match the "
								+ "number of columns in the header row ("
								+ headerCols.length + ")!");
				continue;
			}
			Map<String, String> rowMap = new HashMap<String, String>(columns.length);
			for (int i = 0; i < headerCols.length; i++) {
				// if we have data in this column
				if (columns[i] != null && !"".equals(columns[i])) {
					// Empty cells are left out, so getters see null for them rather than an empty
					// string.
					rowMap.put(headerCols[i].toLowerCase(), columns[i]);
				}
			}
			objectMaps.add(rowMap);
		}
		return objectMaps;
	}

	private String[] getColumnsInRow(String row) {
		// The limit of -1 keeps trailing empty fields. "0|vd0|" splits into three columns and
		// still matches a three-column header.
		return row.split("\\|", -1);
	}

	/**
	 * Parses "field|value" lines into one map. Unlike parseTable, it neither trims nor requires
	 * the "done" echo, and it passes failure text through unchanged.
	 */
	protected Map<String, String> parseStanza(String stanzaOutput, String stdErr)
			throws CommandFailedException {
		// Check if command failed with a known failure message
		if (ReturnCodePrefixes.hasKnownMessageKey(stanzaOutput)) {
			throw new CommandFailedException(stanzaOutput.trim());
		}
		// Check if command failed with a known failure message in stdErr
		if (ReturnCodePrefixes.hasKnownMessageKey(stdErr)) {
			throw new CommandFailedException(stdErr.trim());
		}
		if (CliResult.isForkFailureMessage(stdErr)) {
			throw new ForkFailedException(stdErr.trim());
		}
		Map<String, String> objectMap = new HashMap<String, String>();
		StringTokenizer parser = new StringTokenizer(stanzaOutput, "\n");
		while (parser.hasMoreTokens()) {
			String fieldValuePair = parser.nextToken();
			String[] fieldValueParts = this.getColumnsInRow(fieldValuePair);
			// Lines that split into anything but two parts are skipped. This includes lines whose
			// value itself contains '|'.
			if (fieldValueParts.length != 2) {
				// not a field-value pair
				continue;
			}
			objectMap.put(fieldValueParts[0].toLowerCase(), fieldValueParts[1]);
		}
		return objectMap;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.svc.cli.api.CliCommand#isRetryable()
	 */
	@Override
	public boolean isRetryable() {
		return true;
	}

}
