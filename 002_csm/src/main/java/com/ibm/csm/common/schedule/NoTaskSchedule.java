package com.ibm.csm.common.schedule;

import com.ibm.json.java.JSONObject;

import java.util.Date;

/**
 * The schedule of a task that only runs when started by hand.
 */
public class NoTaskSchedule extends TaskSchedule {
	private static final long serialVersionUID = 1L;

	public static final String TYPE_NONE = "none";

	public NoTaskSchedule() {
		super();
	}

	@Override
	public Date getNextDate(Date from, int offset) {
		return null;
	}

	@Override
	protected JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		json.put("type", TYPE_NONE);
		return json;
	}
}
