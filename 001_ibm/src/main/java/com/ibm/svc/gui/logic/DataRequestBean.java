/*
 * Request bean adding a JSON-serialized domain array, which the constructor allocates as two
 * zeroed longs and setDomain replaces.
 */
package com.ibm.svc.gui.logic;

import com.ibm.evo.json.annotations.JSONSerializable;

public class DataRequestBean extends RequestBean
{

	private static final long serialVersionUID = 1L;
	
	@JSONSerializable
	long[] domain;

	public DataRequestBean() {
		super();
		domain = new long[2];
	}

	public long[] getDomain() {
		return domain;
	}

	public void setDomain(long[] domain) {
		this.domain = domain;
	}
}
