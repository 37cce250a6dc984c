/*
 * Holds the virtual disks returned by a query in a private list that callers can only read through
 * an unmodifiable view.
 */
package com.ibm.svc.cli.api.query.result;

import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.config.VDisk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class VDiskQueryResult extends CliResult 
{
	private Collection<VDisk> vdisks = new ArrayList<VDisk>();
	
	public VDiskQueryResult() {
		/*
		 * Intentionally left blank
		 */
	}
	
	public VDiskQueryResult(final String errorCode, final String message) {
		super(errorCode, null, message);
	}
	
	public VDiskQueryResult(Collection<VDisk> vdisks) {
		setVDisks(vdisks);
	}
	
	/**
	 * The list is cleared and refilled, so the result never shares the caller's collection. A null
	 * argument throws in addAll.
	 */
	public void setVDisks(Collection<VDisk> vdisks) {
		/*
		 * Copy and synchronize the collection
		 */
		synchronized(this.vdisks) {
			this.vdisks.clear();
			this.vdisks.addAll(vdisks);
		}
	}

	public Collection<VDisk> getVDisks() {
		synchronized(vdisks) {
			// The view is live, so a later setVDisks changes what it shows.
			return Collections.unmodifiableCollection(vdisks);
		}
	}
}
