package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.CopySetMatches;
import com.ibm.storage.csm.gui.hw.StorageDeviceHandler;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.servlet.table.AddCopySetTable;
import com.ibm.storage.csm.gui.servlet.table.CachedTableManager;
import com.ibm.storage.csm.gui.servlet.table.Row;
import com.ibm.storage.csm.gui.util.ElementIdUtils;
import com.ibm.storage.csm.gui.util.XMLUtils;
import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.Session;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This command invokes CSM's Match Copy Sets command, using the user's
 * selections on the Match Subsystems panel (e.g. one device on H1 and another
 * on H2). The matched copysets are added as rows to a cached AddCopySetTable,
 * and the output is an XML result with the table key and a summary of the
 * match results. If no match result is found, a new CmdResult is created.
 */
public class MatchCopySetsCommand extends Query
{

	/**
	 * the index of host 1 in the user's selection and in a row of the
	 * subsystems matrix.
	 * 
	 */
	private static final int H1 = 0;
	/**
	 * the index of host 2 in the user's selection and in a row of the
	 * subsystems matrix.
	 * 
	 */
	private static final int H2 = 1;

	/**
	 * LSSs (subsystems) are indexed by their role names for use in a
	 * hashtable. This is a shorthand array of role names if all
	 * roles are present
	 */
	private static final String[] LSS_INDEX_ROLENAMES = {
			"H1",
			"H2",
			"H3",
			"H4",
			"T1",
			"T2",
			"T3",
			"J1",
			"J2",
			"J3",
			"I1",
			"I2",
			"I3",
			"C1",
			"C2",
			"R1" };

	/**
	 * the Session object for the user's session
	 */
	private Session mSession = null;
	/**
	 * holds subsystems for the user's session, ordered in a String array by
	 * role.
	 */
	private String[] mSubsystems = null;
	/**
	 * the list of roles in the order which is displayed in the response.
	 */
	private String[] mRoleNames = null;

	/**
	 * Passed through to the session when each matched copyset is turned into an add-copyset table
	 * row.
	 */
	private ClientProcessor mCp = null;

	/**
	 * Key of the cached AddCopySetTable. If a table is already cached under it, matched rows are
	 * appended to that table.
	 */
	private String tableKey = null;

	/**
	 * Sets up all the data structures needed to perform the match.
	 * 
	 * @param session
	 *            Session for which the copysets are needed
	 * @param subsystems
	 *            the element ids selected by the user, ordered by role
	 * @param cp
	 *            the client processor
	 * @param key
	 *            the key for the table containing the results
	 */
	public MatchCopySetsCommand(Session session,
			String[] subsystems,
			ClientProcessor cp,
			String key)
	{
		super();
		mCp = cp;
		// The session's role order sets the column order of the single-copyset matrix row.
		mRoleNames = session.getRoles();
		mSubsystems = subsystems;
		// This text is only used for the debug log.
		StringBuffer text = new StringBuffer("subsystems = { ");
		for (int i = 0; i < subsystems.length; i++)
		{
			if (i != 0)
			{
				text.append(", ");
			}
			text.append(i).append("=").append(subsystems[i]);
		}
		logger.debug("<init>", text.toString());
		mSession = session;
		tableKey = key;
	}

	/**
	 * Sets up the matrix of (EC entries x roles) for use with the
	 * MatchCopySets utility. Uses the user input to fill in the matrix. Entries
	 * left blank by the user are not "guessed".
	 * 
	 * @return a matrix in the form needed for the match operation, or null if
	 *         the input is invalid
	 */
	private String[][] getSubsystemsToMatch()
	{
		logger.entry("getSubsystemsToMatch");
		String[][] subsystemsToMatch = null;
		// Device mode applies when H1 is a device id. Each subsystem on the H1 device is paired
		// with the subsystem of the same LSS index on the H2 device.
		if (ElementIdUtils.isDeviceId(mSubsystems[H1]))
		{
			// Device mode needs H2 to be a device id as well. Any other H2 is rejected with
			// IWNG3501E.
			if (!(ElementIdUtils.isDeviceId(mSubsystems[H1]) && ElementIdUtils
					.isDeviceId(mSubsystems[H2])))
			{
				// one device id, but not the other
				addResult(new GUIXMLResult("IWNG3501E", null));
				return null;
			}
			StorageSystem h1Device = CSMSystem.getHWManager()
					.getStorageSystem(mSubsystems[H1]);
			String h2Device = mSubsystems[H2];
			// each subsystem in H1 is matched with the subsystem of the same
			// index on H2
			String[] h1Subsystems = StorageDeviceHandler.getSubsystems(h1Device)
					.getElementIDs();
			// Null element ids mean the subsystem query for the H1 device failed.
			if (h1Subsystems == null)
			{
				logger.error("getSubsystemsToMatch", "Query for devices failed!");
				addResult(new GUIXMLResult("IWNG3501E", null));
				return null;
			}
			// Each H1 subsystem gets its own row, with two columns: H1 subsystem, then the derived
			// H2 subsystem.
			subsystemsToMatch = new String[h1Subsystems.length][2];
			for (int i = 0; i < h1Subsystems.length; i++)
			{
				subsystemsToMatch[i][0] = h1Subsystems[i];
				subsystemsToMatch[i][1] = createTargetId(
						h2Device,
						h1Subsystems[i]);
			}
		}
		else
		{
			// Subsystem or volume mode: selections are keyed by role name, then laid out in the
			// session's role order.
			Hashtable<String, String> subsystemMap = new Hashtable<String, String>();
			// The H1 entry decides the mode for the whole selection. Either every non-null entry
			// is a volume id (one copyset) or every one is a subsystem id.
			boolean isSingleCopySet = ElementIdUtils.isVolumeId(mSubsystems[H1]);
			for (int i = 0; i < mSubsystems.length; i++)
			{
				// The subsystem array from the user's selection is not
				// necessarily full, but is ordered by role (0 .. [r-1]);
				// null entries are skipped.
				if (mSubsystems[i] != null)
				{
					if ((!isSingleCopySet && !ElementIdUtils.isSubsystemId(mSubsystems[i]))
							||
							(isSingleCopySet && !ElementIdUtils.isVolumeId(mSubsystems[i]))
							)
					{
						logger.error("getSubsystemsToMatch",
								mSubsystems[i] + " is not a subsystem id.");
						addResult(new GUIXMLResult("IWNG3501E", new String[0]));
						return null;
					}
					// Selection index i gets role name LSS_INDEX_ROLENAMES[i]. For example, index
					// 4 becomes "T1". At most 16 selections can be mapped.
					subsystemMap.put(LSS_INDEX_ROLENAMES[i], mSubsystems[i]);
				}
			}
			// The single row is as wide as the number of non-null selections. Column i takes the
			// selection whose role equals the session's i-th role. For example, roles {H1, H2}
			// with entries at indexes 0 and 1 give {sel[0], sel[1]}.
			subsystemsToMatch = new String[1][subsystemMap.size()];
			for (int i = 0; i < subsystemsToMatch[0].length; i++)
			{
				subsystemsToMatch[0][i] = subsystemMap.get(mRoleNames[i]);
				if (subsystemsToMatch[0][i] == null)
				{
					logger.error("getSubsystemsToMatch",
							"Not all roles expected were supplied! - did not find "
									+ mRoleNames[i]);
					return null;
				}
			}
		} // end else
		logger.exit("getSubsystemsToMatch");
		return subsystemsToMatch;
	}

	/**
	 * Builds the element id of the subsystem on the target device that has the
	 * same LSS index as the source subsystem.
	 * 
	 * @param targetDeviceId
	 *            The device of the subsystem (LSS) to be matched with this one
	 * @param srcSubsystemId
	 *            the src (i.e. original) subsystem (LSS)
	 * @return the subsystem element id of the LSS on the target device which is
	 *         the same LSS index.
	 */
	private String createTargetId(String targetDeviceId, String srcSubsystemId)
	{
		StringBuffer result = new StringBuffer();
		// Ids are split on ':'. Token 3 of the source subsystem id is its LSS index, and token 2
		// of the target device id is the device name.
		String[] tgtTokens = targetDeviceId.split(":");
		String[] srcTokens = srcSubsystemId.split(":");
		// This case is only logged. With fewer than three tokens, the index lookups below throw,
		// and doWork catches the exception.
		if (tgtTokens.length != 3)
		{
			logger.error("createTargetId", "targetDeviceId (" + targetDeviceId
					+ ") is invalid!");
		}

		// Example: target tokens {t0, t1, t2} and source token s3 give t0, t2, the LSS constant
		// and s3, joined by the separator. The SVC form swaps t0 for the SVC type and the LSS
		// constant for the io group constant. t1 is never used.
		if (SVCUtils.isSVCEntity(targetDeviceId))
		{
			// for SVC, use the SVC type, the io group constant, the device
			// name and the source index
			result.append(SVCUtils.getSVCTypeFromElementID(targetDeviceId));
			result.append(ECConstants.stringSeparator());
			result.append(SVCECConstants.ioGroupConstant());
			result.append(ECConstants.stringSeparator());
			result.append(tgtTokens[2]);
			result.append(ECConstants.stringSeparator());
			result.append(srcTokens[3]);
		}
		else
		{
			// for storage elements, use type, device name & LSS name
			result.append(tgtTokens[0]);
			result.append(ECConstants.stringSeparator());
			result.append(tgtTokens[2]);
			result.append(ECConstants.stringSeparator());
			result.append(ESSECConstants.lssConstant());
			result.append(ECConstants.stringSeparator());
			result.append(srcTokens[3]);
		}
		logger.debug("createTargetId", "srcSubsystemId = " + srcSubsystemId + ", targetDeviceId = " + targetDeviceId + ", result = " + result.toString());
		return result.toString();
	}

	/** the platform line separator */
	private static final String NEW_LINE = System.getProperty("line.separator");

	/**
	 * does the real work of the command
	 * 
	 */
	@Override
	public void doWork()
	{
		final String METHOD = "doWork";
		logger.entry("doWork");
		InternalClient client = getClient();
		// Without a client, an exception is recorded and no output is set.
		if (client == null)
		{
			addException(new IllegalArgumentException("client is null"));
			logger.exit(METHOD);
			return;
		}
		try
		{

			/*
			 * create the subsystemsToMatch[][], ordering them by H1-HX
			 */
			final String[][] subsystemsToMatch = getSubsystemsToMatch();
			// A null matrix ends the command. The reason has already been logged, and in most
			// cases added as a result.
			if (subsystemsToMatch == null)
			{
				logger.exit(METHOD, "Exiting due to null subsystemsToMatch matrix", null);
				return;
			}
			CachedTableManager ctm = CachedTableManager.getInstance();
			logger.debug(METHOD, "Attempting to match " + subsystemsToMatch.length + " subsystems...");

			// For each entry candidate, call
			// ECManager.getCopySetMatches(),
			// add the matched copysets to the table,
			// and sort the results by type

			/**
			 * the first result of each result type, indexed by the result type
			 **/
			CmdResult results[] = new CmdResult[3];
			ArrayList<CopySetMatches> successes = new ArrayList<CopySetMatches>();
			ArrayList<CopySetMatches> warnings = new ArrayList<CopySetMatches>();
			ArrayList<CopySetMatches> errors = new ArrayList<CopySetMatches>();
			AddCopySetTable table = null;
			// An existing table under the key is reused, so repeated matches accumulate rows.
			// Otherwise a new table with one column per session role is cached before it is
			// filled.
			synchronized (ctm)
			{
				if (ctm.getCachedTable(tableKey) != null)
				{
					table = (AddCopySetTable) ctm.getCachedTable(tableKey);
				}
				else
				{
					table = new AddCopySetTable(0, mSession.getRoles().length);
					ctm.insertCachedTable(tableKey, table);
				}
			}
			long numValid = 0;
			// The table is shared through the cache manager, so all row additions and the final
			// sort happen under its lock.
			synchronized (table)
			{

				// for each entry candidate, match the roles for it:
				for (int i = 0; i < subsystemsToMatch.length; i++)
				{
					logger.debug(METHOD, "Attempting to find match for host 1 subsystem: " + subsystemsToMatch[i][H1]);

					// DEBUG
					StringBuffer buf = new StringBuffer("subsystems { ");
					for (int j = 0; j < subsystemsToMatch[i].length; j++)
					{
						if (j != 0)
						{
							buf.append(", ");
						}
						buf.append(subsystemsToMatch[i][j]);
					}
					buf.append(" }");
					logger.debug(METHOD, buf.toString());
					// One server call per matrix row. In device mode that means one call per H1
					// subsystem.
					CopySetMatches matches = client.getECMgr()
							.getCopySetMatches(mSession.getSessionName(),
									subsystemsToMatch[i]);
					logger.debug(METHOD, "matches[" + i + "] = "
							+ matches.toString(MessageProvider.getProviderName(matches
									.getMsgKey())));

					// IWNE9420E results are skipped
					if (!matches.getMsgKey()
							.equals("IWNE9420E"))
					{
						// A match that is neither successful nor an error is counted as a warning.
						if (matches.isSuccessful())
						{
							successes.add(matches);
						}
						else if (matches.isError())
						{
							errors.add(matches);
						}
						else
						{
							warnings.add(matches);
						}

						// Only the first result of each type is kept. The type value is the array
						// index; the status logic below reads 0 as info, 1 as warning and 2 as
						// error.
						if (results[matches.getResultType()] == null)
						{
							results[matches.getResultType()] = matches;
						}

						// append the CopySet table entries to the result, if
						// any
						CopySet[] copysets = matches.getCopySets();
						logger.debug(METHOD, "copyset count = " + copysets.length);
						for (int j = 0; j < copysets.length; j++)
						{
							Row row = table.createRow(copysets[j]);
							// The session may return a different row, or null. Null rows are not
							// added.
							row = mSession.copySetToAddCopySetRow(copysets[j],
									row,
									mCp);
							if (row != null)
							{
								table.addRow(row);
							}
						}
						// numValid counts only this run's matches. numRows may also include rows
						// from earlier runs under the same key.
						numValid += matches.getValidCount();
					} // end if matches is !IWNE9420E
				} // end for each entry
				// The table is sorted once, after every match has been added.
				table.sort(1, 0, 1);
			} // end synchronized

			StringBuffer output = new StringBuffer();
			output.append("<result id=\"matchCopySets\" key=\"" + tableKey + "\" numValid=\"" + numValid + "\" numRows=\"" + table.getNumRows() + "\" >");
			output.append(NEW_LINE);

			// tabulate the number of results of each type
			output.append(XMLUtils.createOpenTag("summary", new String[] {
					"info",
					"" + successes.size(),
					"warn",
					"" + warnings.size(),
					"error",
					"" + errors.size() })).append(NEW_LINE);

			// set status based on hierarchy - warning, then success (a
			// warning if there were also errors), then error
			if (results[1] != null)
			{
				logger.debug(METHOD,
						"setting warning as "
								+ results[1].toString(MessageProvider.getProviderName(results[1])));
				addResult(results[1]);
			}
			else if (results[0] != null)
			{
				if (results[2] != null)
				{
					// Successes plus errors with no warning yield the combined warning IWNE9422W,
					// not either original result.
					CmdResult newResult = new CmdResult("IWNE9422W",
							new String[0]);
					logger.debug(METHOD, "setting warning as " + newResult);
					addResult(newResult);
				}
				else
				{
					logger.debug(METHOD, "setting info as " + results[0]);
					addResult(results[0]);
				}
			}
			else if (results[2] != null)
			{
				logger.debug(METHOD,
						"setting error as "
								+ results[2].toString(MessageProvider.getProviderName(results[2])));
				addResult(results[2]);
			}
			// no matches found
			else
			{
				// Reached when the matrix was empty or every match was IWNE9420E. The summary is
				// still emitted, with zero counts.
				addResult(new CmdResult("IWNE9435E", new String[0]));
			}
			output.append(XMLUtils.createCloseTag("summary"));
			output.append("</result>");
			setOutput(output.toString());
		}
		catch (CSMException csme)
		{
			logger.error(METHOD, "CSM Client error occurred.", csme);
			addException(csme);
		}
		catch (Exception e)
		{
			logger.error(METHOD, "An error occurred while matching", e);
			addException(e);
		}
		logger.exit(METHOD);
	} // end doWork()
}
