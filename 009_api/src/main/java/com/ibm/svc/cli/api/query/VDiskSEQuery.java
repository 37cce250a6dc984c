/*
 * Builds the command that lists space-efficient disk copies with sizes in bytes, with an optional
 * filter value, and parses its table into a result of VDiskSE rows. The command string goes
 * through QueryGenerator. parseResults cuts the output at the first blank line, parses the
 * remaining table and collects one VDiskSE per row map. Parse failures signalled by
 * CommandFailedException come back as an error result carrying that exception's message identifier
 * and text.
 */
package com.ibm.svc.cli.api.query;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.config.VDiskSE;
import com.ibm.svc.cli.api.internal.CommandFailedException;
import com.ibm.svc.cli.api.query.result.VDiskSEQueryResult;
import com.ibm.svc.cli.api.util.QueryGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VDiskSEQuery extends AbstractQuery
{
	private static final String VDISK_SE_QUERY_CLI_COMMAND = "svcinfo lssevdiskcopy -bytes";
	/**
	 * checkHeaderCount fails any table with fewer header columns than this.
	 */
	private static final int MIN_EXPECTED_COLUMNS = 13;
	
	/**
	 * A null value means no filter clause, so every copy is listed.
	 */
	private String filterString = null;
	
	/**
	 * Default constructor
	 */
	public VDiskSEQuery() {
		// intentionally left blank
	}
	
	/**
	 * Creates a query restricted by a filter value.
	 * @param filterString
	 */
	public VDiskSEQuery(final String filterString) {
		this.filterString = filterString;
	}

	public String [] getCommandStrings(CLIEnvironment env) {
		StringBuilder text = new StringBuilder(VDISK_SE_QUERY_CLI_COMMAND);
		if(filterString != null) {
			// The value is appended unchanged after the -filtervalue flag.
			text.append(" -filtervalue ").append(filterString);
		}
		QueryGenerator generator = new QueryGenerator(env, text.toString());
		return generator.compile();
	}

	public CliResult parseResults(int returnCode, StringBuffer stdOut, StringBuffer stdErr) 
	{
		try {
			String delimiter = "\n\n";
			int index = stdOut.indexOf(delimiter);
			String output = null;
			// Text after the first blank line is dropped. For example, "a\nb\n\nc" gives index 3
			// and output "a\nb". An index of 0 or -1 keeps the full output.
			if(index > 0) {
				output = stdOut.toString().substring(0, stdOut.indexOf(delimiter));
			}
			else {
				output = stdOut.toString();
			}
			/*
			 * Poke check
			 */
			if(hasPoke()){
				throw new ArrayIndexOutOfBoundsException("VDisk SE Query Poke detected - throwing AIOOB Exception");
			}
			ArrayList<VDiskSE> vdisksFound = new ArrayList<VDiskSE>();
			// An empty table yields an empty list and therefore a result with no disks.
			List<Map<String, String >> objectMappings = parseTable(output, stdErr.toString());
			for(Map<String, String> objectMap : objectMappings)
			{
				vdisksFound.add(new VDiskSE(objectMap));
			}
			return new VDiskSEQueryResult(vdisksFound);
		} catch (CommandFailedException cfex) {
			return new VDiskSEQueryResult(cfex.getMessageIdentifier(), cfex.getMessage());
		}
	}

	protected void checkHeaderCount(int columns) throws CommandFailedException
	{
		// For example, 12 columns throws and 13 is accepted.
		if(columns < MIN_EXPECTED_COLUMNS)
		{
			throw new CommandFailedException("IWNH1215E Not enough columns available in the query: " + columns);
		}
	}
	
	private boolean hasPoke() {
		// The marker path is relative to the working directory.
		return new File("poke/svc/.vdiskSEQuery").exists();
	}
	
	@Override
	public String getCommandName() {
		return "lssevdiskcopy";
	}
}
