/*
 * Event carrying a session's details; of these, only the session name goes into the JSON map,
 * beside the base type and creation time.
 */
package com.ibm.csm.common.communication;

import com.ibm.csm.common.results.query.SessionInfo;

import java.util.Map;

/**
 * A session's details changed.
 */
public class SessionInfoEvent extends CSMEvent {
	private static final long serialVersionUID = 1L;

	private final SessionInfo sessionInfo;

	public SessionInfoEvent(SessionInfo sessionInfo) {
		this.sessionInfo = sessionInfo;
	}

	public SessionInfo getSessionInfo() {
		return sessionInfo;
	}

	@Override
	public Map<String, Object> buildJSONMap() {
		Map<String, Object> map = super.buildJSONMap();
		// A null SessionInfo puts a null name rather than throwing.
		map.put("sessionName", sessionInfo == null ? null : sessionInfo.getSessionName());
		return map;
	}
}
