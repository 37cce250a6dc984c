package com.ibm.csm.server.session.options;

import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSSysplexOrSystemName;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.session.OptionsChangedHandler;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Map;

/**
 * handler for z/OS SysplexOrSystemName changes. This handler is just here to make sure that we handle the case
 * properly when the defining sequence is at the 4th site. If it is at the 4th site we should allow the
 * change by just saving it off. 
 *
 */
public class ZOSSysplexOrSystemNameChangeHandler extends OptionsChangedHandler {
	
	/**
	 * Creates the handler for the given session and its original options.
	 * 
	 * @param session
	 * @param originalOptions
	 */
	public ZOSSysplexOrSystemNameChangeHandler(StateMgr session,
			Map<String, Options> originalOptions) {
		super(session, originalOptions);
	}

	@Override
	public CmdResult changeOptions(Options newOptions) {

		// A null or wrongly typed argument throws rather than returning an error result.
		if (!(newOptions instanceof ZOSSysplexOrSystemName)) {
			throw new IllegalArgumentException("Invalid class: " + ((newOptions!=null) ? newOptions.getClass().getName() : "null"));
		}
		
		// try to get the specfic option if we have seq name in newOptions
		String SYSPLEXSYSTEMWITHSEQNAME = "ZOSSysplexOrSystemName"+newOptions.getSequenceName();
		
		// The session-wide entry is the fallback. When a sequence name is given, the
		// sequence-specific entry replaces it, and a missing entry throws below.
		Options origOpt = getOriginalOptions().get("ZOSSysplexOrSystemName");
		
		if (newOptions.getSequenceName()!=null) {
			origOpt = getOriginalOptions().get(SYSPLEXSYSTEMWITHSEQNAME);
		}
		
		if (! (origOpt instanceof ZOSSysplexOrSystemName)) {
			throw new IllegalArgumentException("Invalid class: " + ((origOpt!=null) ? origOpt.getClass().getName() : "null"));
		}
		ZOSSysplexOrSystemName originalOpt  = (ZOSSysplexOrSystemName)origOpt;
		ZOSSysplexOrSystemName changedOpt  = (ZOSSysplexOrSystemName)newOptions;

		
		StateMgr session = getSession();
		String state = session.getState();
		boolean configLoaded = session.hasAnySequenceHadAConfigLoaded();
		
		// shortcut equals case so we don't gum up the works with unneeded checks and potential errors
		if (originalOpt.equals(changedOpt)) {
			return new CmdResult("IWNR1228I", new String[] {getSession().getSessionName()});
		}
		
		CopyRules rules = session.getCopyRules();
		String startingProdRole = rules.getStartingProductionRole();
		
		// This handler only decides whether the change is allowed; the error result is the only
		// way it blocks the change.
		if (! canChangeAssociation(state, configLoaded, startingProdRole, newOptions.getSequenceName())) {
			return new CmdResult("IWNR1275E", new String[] {"ZOSSysplexOrSystemName", session.getSessionName()});
		}
		else {
			return new CmdResult("IWNR1228I", new String[] {getSession().getSessionName()});
		}
		
	}
	
	
	/**
	 * true if the session is defined/suspended/target available
	 * @param state
	 * @return whether the state is an inactive one
	 */
	private boolean stateIsInactive(String state) {
		// The states must match these strings exactly.
		return "Defined".equals(state)
		|| "Suspended".equals(state)
		|| "Target Available".equals(state);
	}
	
	/**
	 * true if the association may be changed: the sequence is at the 4th site, or the session
	 * is not preparing/prepared with a config loaded
	 * @param state
	 * @param configLoaded
	 * @param startingProdRole
	 * @param sequenceName
	 * @return whether the association may be changed
	 */
	private boolean canChangeAssociation (String state, boolean configLoaded,  String startingProdRole, String sequenceName) {
		// A sequence at the fourth site may be changed in any session state.
		if (ZOSHyperswapManager.isSequenceAtFourthSite(startingProdRole, sequenceName)) {
			// if we are defining a link and it's at the 4th site, we can change it
			return true;
		}
		// otherwise, reject it while preparing/prepared with a config loaded
		
		if ((("Preparing".equals(state) || "Prepared".equals(state)) && configLoaded)) {
			return false;
		}
		return true;
	}
}
