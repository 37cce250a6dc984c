/*
 * Builds an lseventlog command, optionally narrowed by a -filtervalue argument, and turns its
 * tabular output into an array of EventLogEntry objects. The filter string is built once in the
 * constructor and kept in filterValue, so later getCommandStrings calls reuse it.
 * getCommandStrings passes the command text to QueryGenerator for the given environment.
 * parseResults reads the table rows, and a CommandFailedException becomes a result carrying the
 * message identifier, the message text and an empty array.
 */
package com.ibm.svc.cli.api.query;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.config.EventLogEntry;
import com.ibm.svc.cli.api.internal.CommandFailedException;
import com.ibm.svc.cli.api.query.result.EventLogQueryResult;
import com.ibm.svc.cli.api.util.QueryGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class EventLogQuery extends AbstractQuery { 

	private static final String LS_EVENT_LOG_QUERY_COMMAND = "lseventlog";
	private static final String SEPARATOR = ":";
	/**
	 * Stays null unless the filter constructor gets a map that yields at least one value, and null
	 * means no -filtervalue argument is added.
	 */
	private String filterValue = null;
	
	/**
	 * Constructs an EventLogQuery with filters
	 * 
	 * @param filters
	 *            filters to use: the key is the column to search in, the values are the search strings
	 */
	public EventLogQuery(HashMap<String, String[]> filters) {
		if (filters != null) {
			filterValue = buildFilterValue(filters);
		}
	}
	
	/**
	 * Default ctor
	 */
	public EventLogQuery(){
	}

	/**
	 * Creates filter value using the filters in input
	 * 
	 * @param filters
	 *            key = column name, values = search strings
	 * @return filter value in format 'key1value1:key1value2:key2value1'
	 */
	private String buildFilterValue(HashMap<String, String[]> filters) {
		StringBuilder createFilterString = new StringBuilder();
		if (filters != null) {
			Iterator<Entry<String, String[]>> it = filters.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, String[]> entry = it.next();

				String key = entry.getKey();
				String[] value = entry.getValue();

				// An empty array for a key adds nothing. Keys come out in HashMap iteration order,
				// so their order in the string is not fixed.
				for (String text: value) {
					// Key and value are joined with nothing between them, so any operator must
					// already be in the key or the value: {"status=": ["alert","message"]} gives
					// "status=alert:status=message:".
					createFilterString.append(key + text + SEPARATOR);
				}				
			}

			// An empty map, or one whose arrays are all empty, leaves the builder empty, and the
			// method then returns null rather than a pair of bare quotes.
			if (createFilterString.length() != 0) {
				// Adding quotes to the filter value
				createFilterString.insert(0, '\'');
				// The trailing separator is overwritten by the closing quote, so the example
				// becomes "'status=alert:status=message'".
				createFilterString.setCharAt(createFilterString.length() - 1, '\'');

				return createFilterString.toString();
			}
		}

		return null;
	}

	@Override
	public String[] getCommandStrings(CLIEnvironment env) {
		StringBuilder text = new StringBuilder(LS_EVENT_LOG_QUERY_COMMAND);

		if (filterValue != null) {
			text.append(" -filtervalue ").append(filterValue);
		}

		QueryGenerator generator = new QueryGenerator(env, text.toString());
		return generator.compile();
	}

	@Override
	public CliResult parseResults(int returnCode, StringBuffer stdOut, StringBuffer stdErr) {
		try {
			ArrayList<EventLogEntry> eventLogList = new ArrayList<>();
			List<Map<String, String>> objectMappings = parseTable(stdOut.toString(), stdErr.toString());
			for (Map<String, String> objectMap : objectMappings) {
				eventLogList.add(new EventLogEntry(objectMap));
			}
			EventLogEntry[] eventLog = eventLogList.toArray(new EventLogEntry[eventLogList.size()]);
			return new EventLogQueryResult(null, null, eventLog);
		} catch (CommandFailedException cfex) {
			// The array is empty rather than null, so callers can iterate the result without a
			// null check.
			return new EventLogQueryResult(cfex.getMessageIdentifier(), cfex.getMessage(), new EventLogEntry[0]);
		}
	}

	@Override
	public String getCommandName() {
		return LS_EVENT_LOG_QUERY_COMMAND;
	}
}
