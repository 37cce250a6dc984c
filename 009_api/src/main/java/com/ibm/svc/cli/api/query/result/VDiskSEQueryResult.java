/*
 * Holds space-efficient disk copies indexed by disk name in arrival order. getVDisks copies the
 * values into a new list, and getVDiskByName looks one up directly. Both tolerate a result that
 * was built without data.
 */
package com.ibm.svc.cli.api.query.result;

import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.config.VDiskSE;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

public class VDiskSEQueryResult extends CliResult 
{
	/**
	 * The map stays null for error and empty-constructor results.
	 */
	private LinkedHashMap<String, VDiskSE> vdisks = null;
	
	public VDiskSEQueryResult() {
		/*
		 * Intentionally left blank
		 */
	}
	
	public VDiskSEQueryResult(final String errorCode, final String message) {
		super(errorCode, null, message);
	}
	
	public VDiskSEQueryResult(List<VDiskSE> vdisks) {
		setVDisks(vdisks);
	}
	
	/**
	 * Throws on a null list. A duplicate name keeps the first position but the later value; for
	 * example, [a1, b, a2] gives the order a, b with a mapped to a2.
	 */
	public void setVDisks(List<VDiskSE> vdisks) {
		/*
		 * Index the disks by name, keeping their order
		 */
		this.vdisks = new LinkedHashMap<String, VDiskSE>(vdisks.size());
		for(VDiskSE v : vdisks) {
			this.vdisks.put(v.getVdiskName(), v);
		}
	}

	public Collection<VDiskSE> getVDisks() {
		// A new list is returned on each call, and it is empty when no disks were set.
		ArrayList<VDiskSE> values = new ArrayList<VDiskSE>();
		if(vdisks != null) {
			values.addAll(vdisks.values());
		}
		return values;
	}
	public VDiskSE getVDiskByName(String name) {
		if(vdisks == null) {
			return null;
		}
		if(name == null) {
			return null;
		}
		return vdisks.get(name);
	}
}
