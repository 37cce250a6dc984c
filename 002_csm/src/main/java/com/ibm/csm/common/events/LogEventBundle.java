package com.ibm.csm.common.events;

import com.ibm.csm.common.results.CmdResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The answer to a message log query: either a list of messages, or one message with its
 * children.
 */
public class LogEventBundle extends CmdResult {
	private static final long serialVersionUID = 1L;

	private LogEvent[] queryEvents;
	private LogEvent parentEvent;

	/** The messages a query found. */
	public LogEventBundle(LogEvent[] queryEvents) {
		super();
		this.queryEvents = queryEvents;
	}

	/** One message; its children are {@link #getChildrenEvents()}. */
	public LogEventBundle(LogEvent parentEvent) {
		super();
		this.parentEvent = parentEvent;
	}

	/** A failed query. */
	public LogEventBundle(String msgKey, String[] inserts) {
		super(msgKey, inserts);
	}

	public LogEvent[] getQueryEvents() {
		return queryEvents;
	}

	public LogEvent getParentEvent() {
		return parentEvent;
	}

	public LogEvent[] getChildrenEvents() {
		return parentEvent == null ? null : parentEvent.getChildren();
	}

	@Override
	public Map<String, Object> buildJSONMap() {
		Map<String, Object> map = super.buildJSONMap();
		List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
		if (queryEvents != null) {
			for (LogEvent e : queryEvents) {
				events.add(e.buildJSONMap());
			}
		}
		map.put("events", events);
		if (parentEvent != null) {
			Map<String, Object> parent = parentEvent.buildJSONMap();
			List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
			if (parentEvent.getChildren() != null) {
				for (LogEvent e : parentEvent.getChildren()) {
					children.add(e.buildJSONMap());
				}
			}
			parent.put("children", children);
			map.put("parentEvent", parent);
		}
		return map;
	}
}
