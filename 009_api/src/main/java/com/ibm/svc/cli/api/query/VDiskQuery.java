/*
 * Builds the command that lists virtual disks with sizes in bytes, optionally narrowed by a filter
 * value, and turns its tabular output into a result holding one VDisk per row. getCommandStrings
 * makes the command text through QueryGenerator. parseResults keeps the first block of the output,
 * hands it to the inherited table parser and wraps each parsed row. A CommandFailedException
 * raised while parsing becomes an error result instead of propagating.
 */
package com.ibm.svc.cli.api.query;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.config.VDisk;
import com.ibm.svc.cli.api.internal.CommandFailedException;
import com.ibm.svc.cli.api.query.result.VDiskQueryResult;
import com.ibm.svc.cli.api.util.QueryGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VDiskQuery extends AbstractQuery
{
	private static final String VDISK_QUERY_CLI_COMMAND = "svcinfo lsvdisk -bytes";
	/**
	 * checkHeaderCount rejects any table with fewer header columns than this.
	 */
	private static final int MIN_EXPECTED_COLUMNS = 15;
	
	/**
	 * When this is null, no -filtervalue clause is added and the command lists every disk.
	 */
	private String filterString = null;
	
	/**
	 * Default constructor
	 */
	public VDiskQuery() {
		// intentionally left blank
	}
	
	/**
	 * Creates a query restricted by a filter value.
	 * @param filterString
	 */
	public VDiskQuery(final String filterString) {
		this.filterString = filterString;
	}

	public String [] getCommandStrings(CLIEnvironment env) {
		StringBuilder text = new StringBuilder(VDISK_QUERY_CLI_COMMAND);
		if(filterString != null) {
			// The filter is appended verbatim, so it must already be in the form the command
			// accepts.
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
			// Only text before the first blank line is kept. For example, "h\nr1\n\nx" has the
			// delimiter at index 5 and yields "h\nr1". If the delimiter is absent or at index 0,
			// the whole output is used.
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
				throw new ArrayIndexOutOfBoundsException("VDisk Query Poke detected - throwing AIOOB Exception");
			}
			ArrayList<VDisk> vdisksFound = new ArrayList<VDisk>();
			// Each map is one row keyed by column header, so an empty table gives a result with no
			// disks.
			List<Map<String, String >> objectMappings = parseTable(output, stdErr.toString());
			for(Map<String, String> objectMap : objectMappings)
			{
				vdisksFound.add(new VDisk(objectMap));
			}
			return new VDiskQueryResult(vdisksFound);
		} catch (CommandFailedException cfex) {
			return new VDiskQueryResult(cfex.getMessageIdentifier(), cfex.getMessage());
		}
	}

	protected void checkHeaderCount(int columns) throws CommandFailedException
	{
		// For example, 14 columns throws and 15 passes.
		if(columns < MIN_EXPECTED_COLUMNS)
		{
			throw new CommandFailedException("IWNH1215E Not enough columns available in the query: " + columns);
		}
	}
	
	private boolean hasPoke() {
		// The relative path is resolved against the process working directory.
		return new File("poke/svc/.vdiskQuery").exists();
	}
	
	@Override
	public String getCommandName() {
		return "lsvdisk";
	}
}
