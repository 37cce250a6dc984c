/*
 * Queries the system clock together with its time zone and turns the combined output into a
 * ClockQueryResult. getCommandStrings picks the plain or wrapped command pair by platform, and
 * parseResults splits stdOut into server time text and an optional time zone table read by the
 * inherited parseTable. Any CommandFailedException raised on the way is caught and returned as a
 * failed result.
 */
package com.ibm.svc.cli.api.query;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.ReturnCodePrefixes;
import com.ibm.svc.cli.api.internal.CommandFailedException;
import com.ibm.svc.cli.api.internal.ForkFailedException;
import com.ibm.svc.cli.api.query.result.ClockQueryResult;
import com.ibm.svc.cli.api.util.QueryGenerator;

import java.util.List;
import java.util.Map;

public class ClockQuery extends AbstractQuery {
	private static final String COMMAND = "svqueryclock";
	private static final String TIME_ZONE_CMD = "showtimezone";
	private static final String V7000_UNIFIED_WRAPPER = "cli tbcmd svcwrapper ";

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.svc.cli.api.CliCommand#getCommandName()
	 */
	@Override
	public String getCommandName() {
		return COMMAND;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.svc.cli.api.CliCommand#getCommandStrings(com.ibm.svc.cli.api.CLIEnvironment)
	 */
	@Override
	public String[] getCommandStrings(CLIEnvironment env) {
		String cmd = null, tzCmd = null;
		// On the Unified platform both commands run through the wrapper prefix, so cmd becomes
		// "cli tbcmd svcwrapper svqueryclock".
		if (env.getPlatform() == CLIEnvironment.Platform.STORWIZE_V7000_Unified) {
			cmd = V7000_UNIFIED_WRAPPER + COMMAND;
			tzCmd = V7000_UNIFIED_WRAPPER + TIME_ZONE_CMD;
		} else {
			cmd = COMMAND;
			tzCmd = TIME_ZONE_CMD;
		}
		QueryGenerator generator = new QueryGenerator(env, cmd, tzCmd, false);
		return generator.compile();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.svc.cli.api.CliCommand#parseResults(int, java.lang.StringBuffer,
	 *      java.lang.StringBuffer)
	 */
	@Override
	public CliResult parseResults(int returnCode, StringBuffer stdOut,
			StringBuffer stdErr) {
		try {
			final String ID = "id";
			String output = stdOut.toString().trim();

			if (ReturnCodePrefixes.hasKnownMessageKey(output)) {
				throw new CommandFailedException(
						ReturnCodePrefixes.getFailureMessage(output.trim()));
			}
			if (ReturnCodePrefixes.hasKnownMessageKey(stdErr.toString())) {
				throw new CommandFailedException(
						ReturnCodePrefixes.getFailureMessage(stdErr.toString().trim()));
			}
			if (CliResult.isForkFailureMessage(stdErr.toString())) {
				throw new ForkFailedException(stdErr.toString().trim());
			}
			String serverTime = null, timeZoneInfo = null;
			List<Map<String, String>> objectMappings = null;
			// parse stdOut
			int index = output.indexOf(ID);
			// The first occurrence of "id" is taken as the start of the time zone table's header;
			// the text before it is the server time, and the table is parsed only if it is at
			// least as long as the done token that parseTable requires at its end.
			if (index != -1) {// output contains a time zone table
				serverTime = output.substring(0, index).trim();
				timeZoneInfo = output.substring(index);
				if (timeZoneInfo.length() >= DONE_ECHO.length()) {
					objectMappings = parseTable(timeZoneInfo, stdErr.toString());
				}
			} else {
				// Without a table, the time is the text before "done"; an index of 0 or -1 leaves
				// serverTime null.
				index = output.indexOf(DONE_ECHO);// no time zone table in output
				if (index > 0) {
					serverTime = output.substring(0, index).trim();
				}
			}

			ClockQueryResult result = null;
			// A missing or blank time yields a result whose time is null.
			if (serverTime == null || serverTime.length() == 0 || " ".equals(serverTime)) {
				// indicate that time could not be determined
				result = new ClockQueryResult(null);
			} else {
				result = new ClockQueryResult(serverTime);
			}

			// add timezone info to result object
			if (objectMappings != null && objectMappings.size() == 1) {
				// Reached only when parseTable produced exactly one row; zero or several rows
				// leave the time zone map unset.
				result.setTimeZoneMap(objectMappings.get(0));
			}
			return result;
		} catch (CommandFailedException cfex) {
			// report the failure in the result instead of raising it
			return new ClockQueryResult(cfex.getMessageIdentifier(),
					cfex.getMessage(), null);
		}
	}
}
