package com.ibm.csm.common.schedule;

import com.ibm.json.java.JSONObject;

import java.util.Map;

/**
 * Builds a {@link ScheduledActionOption} from its type, session and options JSON text (as stored
 * by {@link ScheduledActionOption#getOptionsForDB()} or sent by the GUI).
 */
public class ScheduledActionOptionFactory {

	private ScheduledActionOptionFactory() {
	}

	/**
	 * @return the option, or null when the type is unknown or the options cannot be read
	 */
	public static ScheduledActionOption createActionOption(String type, String sessionName, String options) {
		Map<?, ?> o;
		try {
			o = options == null || options.trim().isEmpty() ? new JSONObject() : JSONObject.parse(options);
		} catch (Exception e) {
			return null;
		}
		if (CommandScheduledActionOption.TYPE.equals(type)) {
			return new CommandScheduledActionOption(sessionName, string(o.get("command")));
		}
		if (FlashScheduledActionOption.TYPE.equals(type)) {
			return new FlashScheduledActionOption(sessionName);
		}
		if (WaitForScheduledActionOption.TYPE.equals(type)) {
			return new WaitForScheduledActionOption(sessionName, string(o.get("state")), number(o.get("timeout")));
		}
		if (WaitForRolePairProgressActionOption.TYPE.equals(type)) {
			return new WaitForRolePairProgressActionOption(sessionName, string(o.get("rolePair")),
				number(o.get("percentageComplete")), number(o.get("timeout")));
		}
		if (ValidateRolePairConsistencyActionOption.TYPE.equals(type)) {
			return new ValidateRolePairConsistencyActionOption(sessionName, string(o.get("rolePair")));
		}
		return null;
	}

	private static String string(Object o) {
		return o == null ? null : o.toString();
	}

	/** A missing value gives -1 (the server's default). */
	private static long number(Object o) {
		if (o == null || o.toString().isEmpty()) {
			return -1;
		}
		return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(o.toString());
	}
}
