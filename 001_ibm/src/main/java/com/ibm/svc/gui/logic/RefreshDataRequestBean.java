/*
 * Request bean adding one JSON-serialized long, lastX, which is zero unless it is set.
 */
package com.ibm.svc.gui.logic;

import com.ibm.evo.json.annotations.JSONSerializable;

public class RefreshDataRequestBean extends RequestBean
{

	private static final long serialVersionUID = 1L;
	
	@JSONSerializable
	long lastX;

	public RefreshDataRequestBean() {
		super();
	}

	public long getLastX() {
		return lastX;
	}

	public void setLastX(long lastX) {
		this.lastX = lastX;
	}
}
