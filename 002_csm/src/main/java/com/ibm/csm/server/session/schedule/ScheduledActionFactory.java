/*
 * Turns scheduled action options into runners and checks whether an option can be run. Two maps
 * keyed by the option's type string hold builders and verifiers, and the static block fills both
 * with the same five type names. A type with no entry yields a null runner or a false check. Every
 * verifier follows the same order: session name present, session manager present, session info
 * successful, permission granted, then a copy-rule check. Any failed step returns false rather
 * than throwing.
 */
package com.ibm.csm.server.session.schedule;

import com.ibm.csm.common.permission.SessionPermission;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.schedule.CommandScheduledActionOption;
import com.ibm.csm.common.schedule.FlashScheduledActionOption;
import com.ibm.csm.common.schedule.ScheduledActionOption;
import com.ibm.csm.common.schedule.ValidateRolePairConsistencyActionOption;
import com.ibm.csm.common.schedule.WaitForRolePairProgressActionOption;
import com.ibm.csm.common.schedule.WaitForScheduledActionOption;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.common.security.CSMSecurityException;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.session.SessionMgr;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.function.BiFunction;
import java.util.function.Function;

public class ScheduledActionFactory {

	// ////////////////////////////////////////////////////////////////////////////////////////
	// Fields
	// ////////////////////////////////////////////////////////////////////////////////////////

	private static HashMap<String, Function<ScheduledActionOption, ScheduledActionRunner>> builderMap = new HashMap<>();
	/**
	 * Keys must match getType() exactly, case included; registering a name again replaces its
	 * earlier builder or verifier.
	 */
	private static HashMap<String, BiFunction<ScheduledActionOption, CSMPrincipal, Boolean>> verifierMap = new HashMap<>();

	// ////////////////////////////////////////////////////////////////////////////////////////
	// Static Block
	// ////////////////////////////////////////////////////////////////////////////////////////
	static {
		registerBuilder("Flash Scheduled Action Option", (option) -> new FlashScheduledActionRunner((FlashScheduledActionOption) option));
		registerBuilder("Command Scheduled Action Option", (option) -> new CommandScheduledActionRunner((CommandScheduledActionOption) option));
		registerBuilder("Wait Scheduled Action Option", (option) -> new WaitForScheduledActionRunner((WaitForScheduledActionOption) option));
		registerBuilder("Wait For Role Pair Progress Action Option", (option) -> new WaitForRolePairProgressActionRunner((WaitForRolePairProgressActionOption) option));
		registerBuilder("Validate Role Pair Consistency Action Option", (option) -> new ValidateRolePairConsistencyActionRunner((ValidateRolePairConsistencyActionOption) option));
		
		// Flash options are checked against the fixed command name "Flash", not a command read
		// from the option.
		registerVerifier("Flash Scheduled Action Option", (option, user) -> {
			String command = "Flash";
			return verifyGenericCommand(option, command, user);
		});
		registerVerifier("Command Scheduled Action Option", (option, user) -> {
			// A null command from the option makes verifyGenericCommand return false before any
			// session lookup.
			String command = ((CommandScheduledActionOption) option).getCommand();
			return verifyGenericCommand(option, command, user);
		});
		registerVerifier("Wait Scheduled Action Option", (option, user) -> verifyWaitCommand((WaitForScheduledActionOption) option, user));
		registerVerifier("Wait For Role Pair Progress Action Option", (option, user) -> verifyWaitRolePair((WaitForRolePairProgressActionOption)option, user));
		registerVerifier("Validate Role Pair Consistency Action Option", (option, user) -> verifyValidateRolePairConsistency((ValidateRolePairConsistencyActionOption)option, user));
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// Static Methods
	// ////////////////////////////////////////////////////////////////////////////////////////

	public static ScheduledActionRunner createActionRunner(ScheduledActionOption action) {

		// An unregistered type gives a null builder, so callers must handle a null runner. A null
		// action fails here with a NullPointerException.
		Function<ScheduledActionOption, ScheduledActionRunner> builder = builderMap.get(action.getType());
		if (builder == null) {
			return null;
		}
		return builder.apply(action);
	}

	/**
	 * Passes no user, so the permission step checks the current caller rather than a named
	 * principal.
	 */
	public static boolean verifyActionOption(ScheduledActionOption action) {
		return verifyActionOption(action, null);
	}
	/**
	 * A null userName sends a null principal to the verifier, which then uses the single-argument
	 * checkPermission. Otherwise the name is wrapped in a new CSMPrincipal and checked for that
	 * user.
	 */
	public static boolean verifyActionOption(ScheduledActionOption action, String userName) {
		BiFunction<ScheduledActionOption, CSMPrincipal, Boolean> verifier = verifierMap.get(action.getType());
		if (verifier == null) {
			return false;
		}
		if (userName == null) {
			return verifier.apply(action, null);
		}

		return verifier.apply(action, new CSMPrincipal(userName));
	}

	/**
	 * Overwrites any builder already stored under the same name.
	 */
	protected static void registerBuilder(String name, Function<ScheduledActionOption, ScheduledActionRunner> builder) {
		builderMap.put(name, builder);
	}

	protected static void registerVerifier(String name, BiFunction<ScheduledActionOption, CSMPrincipal, Boolean> verifier) {
		verifierMap.put(name, verifier);
	}
	
	
	/**
	 * Needs both a permission for this exact command on the session and the command in the
	 * session's valid commands. For example, "Flash" passes only if getValidCmds() contains
	 * "Flash" and the user holds SessionPermission(session, "Flash").
	 */
	private static boolean verifyGenericCommand(ScheduledActionOption option, String command, CSMPrincipal user) {
		if (command == null) {
			return false;
		}

		String sessionName = option.getSessionName();
		if (sessionName == null) {
			return false;
		}

		SessionMgr mgr = CSM.getCSM().getSessionManager();
		if (mgr == null) {
			return false;
		}

		SessionInfo session = mgr.getSessionInfo(option.getSessionName());
		// A session lookup that reports failure, such as an unknown name, ends the check with
		// false.
		if (!session.isSuccessful()) {
			return false;
		}

		// Verify permission
		try {
			if (user == null) {
				CSMAccessController.checkPermission(new SessionPermission(option.getSessionName(), command));
			}
			else {
				CSMAccessController.checkPermission(user, new SessionPermission(option.getSessionName(), command));
			}
		}
		catch (CSMSecurityException e) {
			// A denied permission is turned into false, so callers never see the security
			// exception.
			return false;
		}

		// Check the validity of the command
		CopyRules rules = session.getCopyRules();
		// contains compares with equals, so a command whose case differs from the copy rules'
		// entry is rejected.
		return rules.getValidCmds().contains(command);
	}

	/**
	 * Checks the plain session permission with no command, then accepts the option only if its
	 * state names a state anywhere in the copy rules.
	 */
	private static boolean verifyWaitCommand(WaitForScheduledActionOption option, CSMPrincipal user) {
		String sessionName = option.getSessionName();
		if (sessionName == null) {
			return false;
		}

		SessionMgr mgr = CSM.getCSM().getSessionManager();
		if (mgr == null) {
			return false;
		}

		SessionInfo session = mgr.getSessionInfo(option.getSessionName());
		if (!session.isSuccessful()) {
			return false;
		}

		// Verify permission
		try {

			if (user == null) {
				CSMAccessController.checkPermission(new SessionPermission(sessionName));
				
			}
			else {
				CSMAccessController.checkPermission(user, new SessionPermission(sessionName));
			}
		}
		catch (CSMSecurityException e) {
			return false;
		}

		// Check the validity of the state
		CopyRules rules = session.getCopyRules();
		// The outer table's values are inner tables of states, and every state in every inner
		// table is searched.
		Hashtable<String, Hashtable<String, State>> statesTable = rules.getStates();
		for (Hashtable<String, State> stateTable : statesTable.values()) {
			for (State state : stateTable.values()) {
				// Matching ignores case, so "prepared" matches a state named "Prepared". A null
				// option state never matches, so the result is false.
				if (state.getName().equalsIgnoreCase(option.getState())) {
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * The role pair counts as valid when the copy rules return a non-null Sequence for it.
	 */
	private static boolean verifyWaitRolePair(WaitForRolePairProgressActionOption option, CSMPrincipal user) {
		String sessionName = option.getSessionName();
		if (sessionName == null) {
			return false;
		}

		SessionMgr mgr = CSM.getCSM().getSessionManager();
		if (mgr == null) {
			return false;
		}

		SessionInfo session = mgr.getSessionInfo(option.getSessionName());
		if (!session.isSuccessful()) {
			return false;
		}

		// Verify permission
		try {
			
			if (user == null) {
				CSMAccessController.checkPermission(new SessionPermission(sessionName));
			}
			else {
				CSMAccessController.checkPermission(user, new SessionPermission(sessionName));
			}
		}
		catch (CSMSecurityException e) {
			return false;
		}

		
		// Check the validity of the rolePair
		CopyRules rules = session.getCopyRules();
		Sequence seq = rules.getSequence(option.getRolePair());
		if (seq != null) {
			return true;
		}

		return false;
	}
	
	/**
	 * Uses the same steps and role-pair test as verifyWaitRolePair, applied to a
	 * consistency-validation option.
	 */
	private static boolean verifyValidateRolePairConsistency(ValidateRolePairConsistencyActionOption option, CSMPrincipal user) {
		String sessionName = option.getSessionName();
		if (sessionName == null) {
			return false;
		}

		SessionMgr mgr = CSM.getCSM().getSessionManager();
		if (mgr == null) {
			return false;
		}

		SessionInfo session = mgr.getSessionInfo(option.getSessionName());
		if (!session.isSuccessful()) {
			return false;
		}

		// Verify permission
		try {
			
			if (user == null) {
				CSMAccessController.checkPermission(new SessionPermission(sessionName));
			}
			else {
				CSMAccessController.checkPermission(user, new SessionPermission(sessionName));
			}
		}
		catch (CSMSecurityException e) {
			return false;
		}

		
		// Check the validity of the rolePair
		CopyRules rules = session.getCopyRules();
		Sequence seq = rules.getSequence(option.getRolePair());
		if (seq != null) {
			return true;
		}

		return false;
	}
}
