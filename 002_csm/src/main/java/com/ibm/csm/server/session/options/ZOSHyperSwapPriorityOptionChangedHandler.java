package com.ibm.csm.server.session.options;

import com.ibm.csm.common.options.HyperSwapPriorityOption;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.session.OptionsChangedHandler;
import com.ibm.csm.server.session.ZOSChangeGlobalOptionsCommand;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ZOSHyperSwapPriorityOptionChangedHandler extends OptionsChangedHandler {
	
	

	/** used to store off the new options until changesSaved time */
	private Options newOptions;
	
	/**
	 * Creates the handler for the given session and its original options.
	 * 
	 * @param session
	 * @param originalOptions
	 */
	public ZOSHyperSwapPriorityOptionChangedHandler(StateMgr session,
			Map<String, Options> originalOptions) {
		super(session, originalOptions);
	}
	
	@Override
	public CmdResult changeOptions(Options newOptions) {
		// The options are only held here; nothing reaches IOS or the sequences until changesSaved
		// runs.
		this.newOptions = newOptions;
		return new CmdResult("IWNR1228I", new String[] {});
	}

	@Override
	public CmdResult changesSaved() {
		// The original is looked up under the key "HyperSwapPriorityOption", and both casts assume
		// the priority option type. changeOptions must have run first so that newOptions is set.
		HyperSwapPriorityOption originalOption = (HyperSwapPriorityOption) getOriginalOptions().get("HyperSwapPriorityOption");
		HyperSwapPriorityOption changedOption = (HyperSwapPriorityOption) newOptions;
		
		boolean hasChanged = false;

		//  Only a shadowing zOS session needs the change global policy
		if (!getSession().isShadowing()) {
			// A non-shadowing session skips both the policy command and the site-order reload
			// below.
			return new CmdResult("IWNR1228I", new String[] {});
		} 

		// First, check if the changed value needs to be pushed to IOS.
		if (changedOption.isAllowIOSToDetermineTargetSite() != originalOption.isAllowIOSToDetermineTargetSite()) {
			// Value has changed, but does it really matter anywhere?
			//   If any shadowing sequence is in one of the HyperSwap load states below,
			//   we need to issue the change global policy FC.
			boolean needsToIssueGlobalPolicyFC = false;
			List<String> sequenceNames = ZOSHyperswapManager.findHSSequences(getSession());
			for (String sequence : sequenceNames) {
				SequenceInfo sequenceInfo = getSession().getSequenceInfo(sequence);
				if (sequenceInfo.isShadowing()) { 
					switch (sequenceInfo.getIOSLoadState()) {
						case HS_Capable :
						case HS_Cmd_Available :
						case HS_Load_Issued :
						case HS_Disabled :
							needsToIssueGlobalPolicyFC = true;
							break;
						default :
							// Do nothing - keep the compiler happy
					}									
				}
			}
			
			if (needsToIssueGlobalPolicyFC) {
				// The third argument is true here, while the hardware reserves handler passes
				// false. Otherwise the same session-wide command is sent.
				CmdResult res = ZOSChangeGlobalOptionsCommand.issueChangeGlobalOptionsCommand(
						getSession().getSessionName(),
						true,
						true);
				if (!res.isSuccessful()) {
					return res;  // Stop, the FC error was listed in the result
				}
			}
		}
		
		// Is the site order the same or different?
		//   If the sites change, the configs of the HyperSwap sequences are re-loaded.
		List<String> originalOrder = originalOption.getSitesInPriorityOrder();
		// Sites are compared position by position, and only positions present in the changed list
		// are checked. For example, original [H1, H2] against changed [H2, H1] differs at index 0,
		// so a reload follows. Changed [H1] against original [H1, H2] counts as unchanged.
		int i = 0;
		for (String site : changedOption.getSitesInPriorityOrder()) {
			if (!site.equals(originalOrder.get(i++))) {
				hasChanged = true;
				break;
			}
		}
		
		// The reload depends only on the site order. It runs whether or not the policy command
		// above was needed.
		if (hasChanged) {
			return loadIfNeeded();
		}
		else {
			return new CmdResult("IWNR1228I", new String[] {});
		}
	}
	
	/**
	 * Purges every HyperSwap sequence in a load-capable state first, then marks each for a retried
	 * load and starts it. The first failed purge is returned before any load starts.
	 */
	private CmdResult loadIfNeeded() {
		// Only bother to do this if there are HyperSwap capable sequences.
		StateMgr stateMgr = this.getSession();
		
		
		// Find any HyperSwap capable sequences so we can get the ESS to issue
		//    the update to any active sequences.
		List<String> sequencesToReload = new ArrayList<String>(2);
		for (String sequence : ZOSHyperswapManager.findHSSequences(stateMgr)) {
			SequenceInfo sequenceInfo = stateMgr.getSequenceInfo(sequence);
			switch (sequenceInfo.getIOSLoadState()) {
				case HS_Capable :
				case HS_Cmd_Available :
				case HS_Load_Issued :
				case HS_Disabled :
					sequencesToReload.add(sequence);
				default :
					// Ignore sequences that have no IOS support
			}
		}
		
		String sessionName = this.getSession().getSessionName();
		ZOSHyperswapManager zoshm = CSM.getZoshm();
		CmdResult lastResult = new CmdResult("IWNR1228I", new String[] {}); 
		
		if (sequencesToReload.isEmpty()) {
			// No sequences need to be reloaded.
			return lastResult;
		}
		
		// For each HyperSwap sequence issue the HS update.
		// All purges are issued first, then all reloads, so that the reloads
		//   of the sequences are issued close together.
		for (String sequence: sequencesToReload) {
			// Purge the sequence; stop and return the error 
			//   to the caller if not successful.
			lastResult = zoshm.purgeConfiguration(sessionName, sequence,
						   IZOSHyperswapManager.PurgeType.HS, false);
			if (!lastResult.isSuccessful()) {
				return lastResult;
			}
		}

		// Now, mark each sequence for a retried load and start the load.
		for (String sequence: sequencesToReload) {
			zoshm.getZOSHSContext(sessionName, sequence).setRetryLoad(true);       
			zoshm.loadOnStart(sessionName, false, sequence);
			if (!lastResult.isSuccessful()) {
				return lastResult;
			}
		}
		
		return lastResult;
	}
}
