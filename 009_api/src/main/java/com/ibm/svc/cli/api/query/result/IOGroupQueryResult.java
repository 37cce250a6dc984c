/*
 * Holds the I/O groups from a query and hands out an empty collection instead of null.
 */
package com.ibm.svc.cli.api.query.result;

import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.config.IOGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

public class IOGroupQueryResult extends CliResult
{
	private Collection<IOGroup> ioGroups = null;
	
	public IOGroupQueryResult() {
		/*
		 * Intentionally left blank
		 */
	}
	
	public IOGroupQueryResult(final String errorCode, final String message) {
		super(errorCode, null, message);
		// An error result starts with an empty list.
		ioGroups = new ArrayList<IOGroup>();
	}
	
	public IOGroupQueryResult(Collection<IOGroup> ioGroups) {
		// The caller's collection is stored by reference, and a null here is replaced lazily by
		// the getter.
		this.ioGroups = ioGroups;
	}

	
	public Collection<IOGroup> getIOGroups() {
		if(ioGroups == null) {
			// On first access with no collection, a new Vector is created and kept, so later calls
			// return that same instance.
			ioGroups = new Vector<IOGroup>();
		}
		return ioGroups;
	}
}
