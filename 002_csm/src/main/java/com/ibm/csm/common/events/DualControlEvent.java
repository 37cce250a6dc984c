package com.ibm.csm.common.events;

import com.ibm.csm.common.results.CmdResult;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A request that, with dual control on, waits for a second user to approve or reject it. The
 * subclasses carry what the request will do once approved.
 */
public class DualControlEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The kinds of request; the name is stored in REPMGR's dual control table. */
	public enum DualControlEventType {
		SET_DUALCONTROL, TASK_ACTION, COPYSET_ACTION, RUN_CMD, SET_OPTIONS, SET_CGNAME, SNAPGROUP_CMD,
		USER_ACTION, HA_CMD
	}

	private int id = -1;
	private final DualControlEventType type;
	private final String session;
	private final String requestingUser;
	private Date timeRequested;

	public DualControlEvent(DualControlEventType type, String requestingUser) {
		this(type, null, requestingUser);
	}

	protected DualControlEvent(DualControlEventType type, String session, String requestingUser) {
		this.type = type;
		this.session = session;
		this.requestingUser = requestingUser;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public DualControlEventType getType() {
		return type;
	}

	/** The session the request acts on, or null when it acts on none. */
	public String getSession() {
		return session;
	}

	public String getRequestingUser() {
		return requestingUser;
	}

	public Date getTimeRequested() {
		return timeRequested;
	}

	public void setTimeRequested(Date timeRequested) {
		this.timeRequested = timeRequested;
	}

	/** The message logged when the request is queued: id, requesting user and the request. */
	public CmdResult getSummary() {
		return new CmdResult("IWNR2602W", new String[] {String.valueOf(id), requestingUser, toString()});
	}

	public Map<String, Object> buildJSONMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		map.put("type", type.toString());
		map.put("session", session);
		map.put("requestingUser", requestingUser);
		map.put("timeRequested", timeRequested == null ? null : timeRequested.getTime());
		map.put("description", toString());
		return map;
	}

	/** Two requests are the same when id, type, requesting user and session are. */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DualControlEvent)) {
			return false;
		}
		DualControlEvent e = (DualControlEvent) o;
		return id == e.id && type == e.type && equal(requestingUser, e.requestingUser) && equal(session, e.session);
	}

	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		return id * 31 + type.hashCode();
	}

	@Override
	public String toString() {
		return type + (session == null ? "" : " " + session) + " by " + requestingUser;
	}
}
