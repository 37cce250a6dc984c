package com.ibm.csm.server.session.options;

import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSHardwareReservesOption;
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

/**
 * This handler handles changes to the 'hardware reserves' options for zos
 * sessions. 
 */
public class ZOSHarewareReservesOptionChangedHandler extends OptionsChangedHandler {

	/** used to store off the new options until changesSaved time */
	private Options newOptions;
	
	/**
	 * Creates the handler for the given session and its original options.
	 * 
	 * @param session
	 * @param originalOptions
	 */
	public ZOSHarewareReservesOptionChangedHandler(StateMgr session,
			Map<String, Options> originalOptions) {
		super(session, originalOptions);
	}

	@Override
	public CmdResult changeOptions(Options newOptions) {
		this.newOptions = newOptions;
		return new CmdResult("IWNR1228I", new String[] {});
	}

	@Override
	public CmdResult changesSaved() {
		// The original is looked up under the key "Hardware Reserves", and both casts assume the
		// reserves option type. changeOptions must have run first so that newOptions is set.
		ZOSHardwareReservesOption originalOption = (ZOSHardwareReservesOption) getOriginalOptions().get("Hardware Reserves");
		ZOSHardwareReservesOption changedOption = (ZOSHardwareReservesOption) newOptions;
		
		boolean hasChanged = false;
		
		//  Only a shadowing zOS session needs the change global policy
		if (!getSession().isShadowing()) {
			// A non-shadowing session reports success without contacting IOS, even when the value
			// changed.
			return new CmdResult("IWNR1228I", new String[] {});
		} 
		
		// First, check if the changed value needs to be pushed to IOS.
		if (changedOption.isSet() != originalOption.isSet()) {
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
			
			// The change global options command is issued at most once per save, however many
			// sequences qualify.
			if (needsToIssueGlobalPolicyFC) {
				CmdResult res = ZOSChangeGlobalOptionsCommand.issueChangeGlobalOptionsCommand(
						getSession().getSessionName(),
						true,
						false);
				if (!res.isSuccessful()) {
					return res;  // Stop, the FC error was listed in the result
				}
			}
		}
		
		return new CmdResult("IWNR1228I", new String[] {});
	}
	
	/**
	 * Collects the HyperSwap sequences in a load-capable state, purges all of them, then marks
	 * each for a retried load and starts it. The first failed purge stops the method before any
	 * load starts, so sequences purged before it are left without a reload.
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
					// Unlike changesSaved, this does not check whether the sequence is shadowing;
					// any sequence in these load states is reloaded.
					sequencesToReload.add(sequence);
				default :
					// Ignore sequences that have no IOS support
			}
		}
		
		String sessionName = this.getSession().getSessionName();
		ZOSHyperswapManager zoshm = CSM.getZoshm();
		// This default result is what the caller gets when no sequence qualifies.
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
			lastResult = zoshm.loadOnStart(sessionName, false, sequence);
			if (!lastResult.isSuccessful()) {
				return lastResult;
			}
		}
		
		return lastResult;
	}
}
