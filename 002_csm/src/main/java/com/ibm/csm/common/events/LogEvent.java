package com.ibm.csm.common.events;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.results.CmdResult;

import java.util.Date;
import java.util.Map;

/**
 * A message written to the server's message log. A message may have child messages.
 */
public class LogEvent extends CSMEvent {
	private static final long serialVersionUID = 1L;

	private final long id;
	private final long parentId;
	private final String msgID;
	private final int msgType;
	private final String[] inserts;
	private final Date timestamp;
	private final String user;
	private final String session;
	private final int numChildren;
	private LogEvent[] children;

	/**
	 * @param parentId the id of the parent message, -1 for a top-level one
	 * @param msgType the result type of the message (0 information, 1 warning, 2 error)
	 */
	public LogEvent(long id, long parentId, String msgID, int msgType, String[] inserts, Date timestamp, String user,
		String session, int numChildren) {
		this.id = id;
		this.parentId = parentId;
		this.msgID = msgID;
		this.msgType = msgType;
		this.inserts = inserts;
		this.timestamp = timestamp;
		this.user = user;
		this.session = session;
		this.numChildren = numChildren;
	}

	public long getId() {
		return id;
	}

	public long getParentId() {
		return parentId;
	}

	public String getMsgID() {
		return msgID;
	}

	public int getMsgType() {
		return msgType;
	}

	public String[] getInserts() {
		return inserts;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public String getUser() {
		return user;
	}

	public String getSession() {
		return session;
	}

	public int getNumChildren() {
		return numChildren;
	}

	/** The child messages, when they were read; null otherwise. */
	public LogEvent[] getChildren() {
		return children;
	}

	public void setChildren(LogEvent[] children) {
		this.children = children;
	}

	/** The message as a result: key, inserts and time. */
	public CmdResult toCmdResult() {
		return new CmdResult(msgID, inserts, timestamp);
	}

	@Override
	public Map<String, Object> buildJSONMap() {
		Map<String, Object> map = super.buildJSONMap();
		map.put("id", id);
		map.put("parentId", parentId);
		map.put("msgID", msgID);
		map.put("msgType", msgType);
		map.put("inserts", inserts);
		map.put("timestamp", timestamp == null ? null : timestamp.getTime());
		map.put("user", user);
		map.put("session", session);
		map.put("numChildren", numChildren);
		return map;
	}

	@Override
	public String toString() {
		return "LogEvent[" + id + " " + msgID + "]";
	}
}
