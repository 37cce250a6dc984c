package com.ibm.csm.server.session;

import com.ibm.csm.common.Pair;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.MMHyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.results.HSIBCmdResult;
import com.ibm.csm.common.results.query.OptionsInfo;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.server.session.zos.ZOSConnectionFinder;
import com.ibm.ess.api.client.hyperswap.HSIBCommandResult;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapSessionConfiguration;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ZOSHyperswapManager implements IZOSHyperswapManager, InternalEventListener, CSMComponent, IZOSEventManager {

	/**
	 * checkOneSequence returns the session name or the sequence name, chosen by returnSessionName,
	 * when zosid equals the ID of a connection monitor found for that sequence. Otherwise it
	 * returns null.
	 */
	private abstract class FilterOperation	{
		protected boolean returnSessionName = true;

		public FilterOperation(boolean returnSessionName)	{
			this.returnSessionName = returnSessionName;
		}

		protected abstract String checkOneSequence(CurrentSessionInfo overview, ZOSID zosid, String sequenceName);
	}

	private class FilterByHSType extends FilterOperation	{
		public FilterByHSType(){
			super(true);
		}
		
		public FilterByHSType(boolean returnSessionName)	{
			super(returnSessionName);
		}
		@Override
		protected String checkOneSequence(CurrentSessionInfo overview,
				ZOSID zosid, String sequenceName) {
			final String METHOD = "checkOneSequence FilterByHSType";
			boolean debug = CSMConfiguration.get("debug.hyperswap.event.handling", false);
			if(debug)	{Log.entry(this, METHOD);}
			String sessName = overview.getSessionName();
			if(!isManageableByHyperswap(sessName, sequenceName))	{
				if(debug)	{Log.info(this, METHOD, "not manageable by hs returning null");}
				return null;
			}

			SessionMgr sessionMgr = getSessionMgr();
			StateMgr sm = sessionMgr.getSessionStateMgr(sessName);
			// With a null StateMgr the loaded check is skipped and the monitor search still runs.
			if(sm != null && !sm.hasHyperswapConfigBeenLoaded(sequenceName))	{
				if(debug)	{Log.info(this, METHOD, "hs not loaded returning null");}
				return null;
			}
			Collection<IZOSConnectionMonitor> monitors = ZOSConnectionFinder.findConnectionsForSessionBySysplex(sessName, 
					sessionMgr.getSessionStateMgr(sessName), sequenceName);
			
			Iterator<IZOSConnectionMonitor> itr = monitors.iterator();
			while(itr.hasNext())	{
				IZOSConnectionMonitor monitor = itr.next();
				if(monitor != null)	{	
					ZOSID idForOverview = monitor.getID();
					if(zosid.equals(idForOverview))	{
						if(returnSessionName)	{
							Log.trace(this, METHOD, "returning " + sessName);
							return sessName;
						}
						Log.trace(this, METHOD, "returning " + sequenceName);
						return sequenceName;
					}
				}
			}
			
			if(debug)	{Log.info(this, METHOD, "returning null");}
			return null;
		}
	}
	private class FilterByNotDefined extends FilterOperation	{
		public FilterByNotDefined(){
			super(true);
		}
		
		public FilterByNotDefined(boolean returnSessionName)	{
			super(returnSessionName);
		}
		@Override
		protected String checkOneSequence(CurrentSessionInfo overview,
				ZOSID zosid, String sequenceName) {
			final String METHOD = "checkOneSequence FilterByNotDefined";
			boolean debug = CSMConfiguration.get("debug.hyperswap.event.handling", false);
			if(debug)	{Log.entry(this, METHOD);}
			SessionMgr sessionMgr = getSessionMgr();
			if(!isManageableByHyperswap(overview.getSessionName(), sequenceName))	{
				return null;
			}
			// A session in state "Defined" never matches. Unlike FilterByHSType, this filter does
			// not check whether the hyperswap config has been loaded.
			if(!overview.getState().equals("Defined"))	{
				String sessName = overview.getSessionName();
				Collection<IZOSConnectionMonitor> monitors = ZOSConnectionFinder.findConnectionsForSessionBySysplex(sessName,
						sessionMgr.getSessionStateMgr(sessName), sequenceName);
				
				Iterator<IZOSConnectionMonitor> itr = monitors.iterator();
				while(itr.hasNext())	{
					IZOSConnectionMonitor monitor = itr.next();
					if(monitor != null)	{	
						if(zosid.equals(monitor.getID()))	{
							if(returnSessionName)	{
								Log.trace(this, METHOD, "returning " + overview.getSessionName());
								return overview.getSessionName();
							}
							Log.trace(this, METHOD, "returning " + sequenceName);
							return sequenceName;
						}
					}
				}
			}
			if(debug)	{Log.info(this, METHOD, "returning null");}
			return null;
		}

	}

	/**
	 * Returns the first match in array order. Only sequences that are HS sequences and whose role
	 * pair is in MM mode are checked. Every session in overviews needs a state manager.
	 */
	private String checkAllSessions(CurrentSessionInfo[] overviews, ZOSID zosid, FilterOperation filterOperation)	{
		final String METHOD = "checkAllSessions";
		boolean debug = CSMConfiguration.get("debug.hyperswap.event.handling", false);
		if(debug)	{Log.entry(this, METHOD);}
		SessionMgr sessionMgr = getSessionMgr();
		for(CurrentSessionInfo overview:overviews)	{
			StateMgr stateMgr = sessionMgr.getSessionStateMgr(overview.getSessionName());
			List<String> hsSequences = findHSSequences(stateMgr);
			Iterator<String> sequenceNameIterator = stateMgr.getParticipatingSequences().iterator();
			while(sequenceNameIterator.hasNext()){
				String sequenceName = sequenceNameIterator.next();
				if(debug)	{Log.info(this, METHOD, "checking sequence " + sequenceName + " in session " + stateMgr.getSessionName());}
				if(!hsSequences.contains(sequenceName)) continue;
				if(!stateMgr.isRolePairInMMMode(sequenceName))  continue;
				String thisSession =
					filterOperation.checkOneSequence(overview, zosid, sequenceName);
				if(thisSession != null)	{
					Log.exit(this, METHOD, "returning " + thisSession);
					return thisSession;
					}
			}
		}
		if(debug)	{Log.exit(this, METHOD, "returning null");}
		return null;
	}
	
	/**
	 * Checks one given sequence in every session, without the HS and MM mode filters. The first
	 * non-null result wins.
	 */
	private String checkAllSessions(CurrentSessionInfo[] overviews, ZOSID zosid, String sequenceName, FilterOperation filterOperation){
        for(CurrentSessionInfo overview:overviews){
            String thisSession = filterOperation.checkOneSequence(overview, zosid, sequenceName);
            if(thisSession != null){
                return thisSession;
                }	
            }
           return null;
    }
	
	// Turns a four character role pair name such as "H1H2" into "H1-H2"; an all-zero name means none
	private String inflateSequenceName(String sequenceName)	{
		
		if("\0\0\0\0".equals(sequenceName)) {
			return null;
		} else if (sequenceName.length() == 4){
            if (!sequenceName.matches("[HI][123][HI][123]")) {
                return null;
            } else {
                return sequenceName.substring(0, 2) + '-' + sequenceName.substring(2);
             }
        } else {
		    return sequenceName;
        }
	}
	

	/**
	 * ORs together the bits from each option. Under multi-target MM rules, only options whose
	 * sequence name matches sequenceName count. Only MMHyperswapOptions and FreezePolicyOption set
	 * optsFound, so HyperswapOptions or ZOSHardenedFreezeOption alone still return the defaults. A
	 * null SessionMgr, options array or StateMgr also returns the defaults.
	 */
	public byte getPolicyBits(String sessionName, String sequenceName) {
	    SessionMgr sessionMgr = getSessionMgr();
	    Options[] options = null;
	    if(sessionMgr != null)	{
	        OptionsInfo optionInfo = sessionMgr.getOptions(sessionName);
	        options = optionInfo.getOptions();
	    }
		byte policy = 0;
		boolean optsFound = false;	
		if(options != null)	{
			StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
			for(int i = 0; i < options.length; i++)	{
				if(null == options[i] || null == stateMgr) {
					;
				}else if(options[i] instanceof MMHyperswapOptions)	{
				    if(stateMgr.isMultiTargetMMRules() && !sequenceName.equals(options[i].getSequenceName())){
				        ;
				    }
				    else{
		                MMHyperswapOptions hyperswapOptions = (MMHyperswapOptions)options[i];
		                Log.info(this, "getPolicyBits", "options found.");
		                // A configuration override decides the flag passed to
		                // getOptionsInByteForm.
		                boolean shouldConfigDataLoadFailedParitionOut = CSMConfiguration.get(CSMConfiguration.OVERRIDE_CONFIG_DATA_LOAD_FAILED_OPTION, false);
		                policy |= hyperswapOptions.getOptionsInByteForm(shouldConfigDataLoadFailedParitionOut);
		                optsFound = true;
				    }
				} else if(options[i] instanceof HyperswapOptions)	{
	                if(stateMgr.isMultiTargetMMRules() && !sequenceName.equals(options[i].getSequenceName())){
	                    ;
                    }else{
                        policy |= 0x10;
                    }
                } else if(options[i] instanceof ZOSHardenedFreezeOption)	{
                    if(stateMgr.isMultiTargetMMRules() && !sequenceName.equals(options[i].getSequenceName())){
                        ;
                    }else{
                        policy |= 0x10;
                    }
				} else if (options[i] instanceof FreezePolicyOption) {
				    if(stateMgr.isMultiTargetMMRules() && !sequenceName.equals(options[i].getSequenceName())){
	                    ;
	                }else{
                        optsFound = true;
                        FreezePolicyOption freezePolicyOption = (FreezePolicyOption)options[i];
                        // Set gives 8 | 1 = 0x09, unset gives 0x02.
                        if(freezePolicyOption.isSet()) {
                            policy |= 8;
                            policy |= 1;
                        } else {
                            policy |= 2;
                        }
	                }
				}
			}
		}
		if(!optsFound)	{
			Log.info(this, "getPolicyBits", "No options found, using defaults.");
			return getPolicyBitDefaults();
		}
		return policy;
	}

	/**
	 * Always 0.
	 */
	public byte getPolicyBitDefaults() {
		byte policy = 0;
		return policy;
	}

	/**
	 * Parses the load output buffer: a 92 byte header, then ssidCount SSID elements of 84 bytes,
	 * then a 48 byte swap-array header with one 92 byte element per pair. It sets a last result on
	 * each pair and moves the session info to "Hyperswap Load Error". The buffer length is checked
	 * before the return code, so a buffer under 92 bytes throws even when the load succeeded. A
	 * return code of 0 leaves every pair untouched.
	 */
	public void processLoadError(ZOSHyperswapSessionConfiguration config, ZOSID zosid,
			                     HSIBCommandResult result, String sequenceName)
			                    throws UnsupportedEncodingException, IllegalArgumentException {
		
		final String METHOD = "processLoadError";
		Log.entry(this, METHOD);
		
		Map ssids = config.getSsids();
		
		byte[] buffer = config.getOutputBuffer();
		
		if (buffer == null || buffer.length < 92)	{
			throw new IllegalArgumentException("The buffer is null or too short");							
		}
		
		if (config.getReturnCode() == 0) {
		    return;
		}
		
		// The session short name is 16 EBCDIC bytes at offset 48 of the output buffer
		byte[] sessionShortNameBytes = new byte[16];

		System.arraycopy(buffer, 48, sessionShortNameBytes, 0, 16);
		String sessionShortName = new String(sessionShortNameBytes, "Cp1047");
		String sessionName = getSessionNameFromShortSessionName(sessionShortName, zosid);
		if (sessionName == null) {
			throw new IllegalArgumentException("The Session Name could not be found");
		}
		Log.zOSDetailTrace(this, METHOD, "Processing load errors for session " + sessionName + " and sequence " + sequenceName, sessionName);
		
		// Example: with ssidCount 3 the SSID elements start at 92, 176 and 260, and the swap-array
		// header starts at 344.
		int ssidCount = getIntegerFromPortionOfByteArray(buffer, 36);
		
		Iterator<Map.Entry<SSIDPair, List<Pair>>> mapItr = ssids.entrySet().iterator();
		
		// One 84 byte SSID element per association follows the 92 byte header
		int arrayOffset = 92;
		List<SDMSSIDReturnBuffer> ssidArray = new LinkedList<SDMSSIDReturnBuffer>();
		for (int i=0;i<ssidCount;i++) {
			byte[] ssidArrayElement = new byte[84];
			System.arraycopy(buffer, arrayOffset, ssidArrayElement, 0, 84);
			SDMSSIDReturnBuffer ssidElement = new SDMSSIDReturnBuffer(ssidArrayElement);
			ssidArray.add(ssidElement);
			arrayOffset += 84;
		}
		
		// The while loop below matches map entries to SSID elements by position, so the map must
		// iterate in buffer order. The loop stops at the shorter of the two even when assertions
		// are disabled.
		assert(ssidArray.size() == ssids.size());
		Iterator<SDMSSIDReturnBuffer> ssidItr = ssidArray.iterator();
		
		boolean sessionDirection = this.getHyperswapDirectionFromDB(sessionName, sequenceName);
		
		
		boolean pairLevelErrors = false;
		List<PairLocal> successfulPairs = new LinkedList<PairLocal>();
		
		// The swap count sits at offset 36 of the swap-array header, and the first swap element
		// follows that 48 byte header. Example: with ssidCount 2 the header is at 260, the count
		// at 296 and the first element at 308.
		int swapArrayCount = getIntegerFromPortionOfByteArray(buffer, arrayOffset + 36);
		arrayOffset += 48;
		// i is declared outside both loops, so it counts swap elements across all SSIDs. Each
		// SSID's pairs take the next elements, and the total never exceeds swapArrayCount.
		int i = 0;
		while (mapItr.hasNext() && ssidItr.hasNext()) {
			Map.Entry<SSIDPair, List<Pair>> entry = mapItr.next();
			SDMSSIDReturnBuffer ssidRetElement = ssidItr.next();
			List<Pair> pairList = entry.getValue();
			
			boolean updateLastResults = false;
			
			List<PairLocal> pairsToSetLastResult = new LinkedList<PairLocal>();
			
			Iterator<Pair> itr = pairList.iterator();
			for (;
					(i < swapArrayCount) && itr.hasNext();
					i++) {

				// Inside each part, the 8 byte test string is at +8, the return code at +16 and
				// the reason code at +20. Example: for an element at 308, the source return code
				// is read at 348 and the target return code at 380.
				Pair copyset = itr.next();
				// Each 92 byte swap element holds a source part at offset 24 and a target part at offset 56
				int sourceReturnCode = getIntegerFromPortionOfByteArray(
						buffer, arrayOffset + 24 + 16);
				int sourceReasonCode = getIntegerFromPortionOfByteArray(
						buffer, arrayOffset + 24 + 20);
				int targetReturnCode = getIntegerFromPortionOfByteArray(
						buffer, arrayOffset + 56 + 16);
				int targetReasonCode = getIntegerFromPortionOfByteArray(
						buffer, arrayOffset + 56 + 20);
				
				byte[] sourceTestBytes = new byte[8];
				System.arraycopy(buffer, arrayOffset + 24 +
						        8, sourceTestBytes, 0,
						         "dfsmsned".length());
				String sourceTestString = new String(sourceTestBytes, "Cp1047");
				byte[] targetTestBytes = new byte[8];
				System.arraycopy(buffer, arrayOffset + 56 +
						        8, targetTestBytes, 0,
				                "dfsmsned".length());
				String targetTestString = new String(targetTestBytes, "Cp1047");
				
				// A side counts as failed only when its return code is in 900..999 and its 8
				// EBCDIC bytes equal "dfsmsned".
				boolean sourceFailed =
						  (sourceReturnCode >= 900) &&
                          (sourceReturnCode < 1000) &&
                          ("dfsmsned".equals(sourceTestString));

				boolean targetFailed =
                (targetReturnCode >= 900) &&
                (targetReturnCode < 1000) &&
                ("dfsmsned".equals(targetTestString));
				
				StringBuffer logBuf = new StringBuffer("");
				boolean ssidError = false;
				// The SSID element's NED result is used only when the swap element itself did not
				// fail. In that case the codes come from the SSID element, so every pair under
				// that SSID gets the same codes.
				if (!sourceFailed && !ssidRetElement.isSourceTokenNEDFound()){
				    sourceFailed = true;
				    ssidError = true;
				    sourceReturnCode = ssidRetElement.getSourceTokenNedSDMReturnCode();
				    sourceReasonCode = ssidRetElement.getSourceTokenNedSDMReasonCode();
				}
                if (!targetFailed && !ssidRetElement.isTargetTokenNEDFound()){
                    targetFailed = true;
                    ssidError = true;
                    targetReturnCode = ssidRetElement.getTargetTokenNedSDMReturnCode();
                    targetReasonCode = ssidRetElement.getTargetTokenNedSDMReasonCode();
                }
				logBuf.append("sourceReturnCode = ").append(sourceReturnCode);
				logBuf.append(", sourceReasonCode = ").append(sourceReasonCode);
				logBuf.append(", sourceTestString = ").append(sourceTestString);
				logBuf.append(", targetReturnCode = ").append(targetReturnCode);
				logBuf.append(", targetReasonCode = ").append(targetReasonCode);
				logBuf.append(", targetTestString = ").append(targetTestString);
				logBuf.append(", ssidError = " + ssidError);
				Log.info(this, METHOD, logBuf.toString());
				
				
				try {
					ESSVolumeIdentification source = new ESSVolumeIdentification(copyset.getSourceID());
					ESSVolumeIdentification target = new ESSVolumeIdentification(copyset.getTargetID());
					
					PairLocal pair = Repository.pair.findPair(source.getElementID(), target.getElementID(), sessionName);
					if(pair == null)	{
						Log.info(this, METHOD , "Pair is null with source = " + copyset.getSourceID() + " and target = " + copyset.getTargetID());
					} else {

					
					// The swap happens after findPair, so the lookup always uses the copyset
					// order. Direction only changes which volume the messages name as source and
					// target.
					if (!sessionDirection) {
						ESSVolumeIdentification temp = source;
						source = target;
						target = temp;
					}
					
					if (sourceFailed && !targetFailed) {
						Log.zOSDetailTrace(this, METHOD, "Source NED NOT found for pair with source " + 
					                        pair.getSourceID() + " and target " + pair.getTargetID(), sessionName);
						pairLevelErrors = true;
						// Return codes are written in decimal and reason codes in hex.
						pair.setLastResult(new HSIBCmdResult("IWNR5400E", new String[] {
								source.getElementID(),
								Integer.toString(sourceReturnCode), Integer.toString(sourceReasonCode, 16) }));
					} else if(!sourceFailed && targetFailed)  {
						Log.zOSDetailTrace(this, METHOD, "Target NED NOT found for pair with source " + 
                                pair.getSourceID() + " and target " + pair.getTargetID(), sessionName);
						pairLevelErrors = true;
						pair.setLastResult(new HSIBCmdResult("IWNR5401E", new String[] {
								target.getElementID(),
								Integer.toString(targetReturnCode), Integer.toString(targetReasonCode, 16) }));
					} else if (sourceFailed && targetFailed) {
						Log.zOSDetailTrace(this, METHOD, "Source AND Target NED NOT found for pair with source " + 
                                pair.getSourceID() + " and target " + pair.getTargetID(), sessionName);
						pairLevelErrors = true;
						pair.setLastResult(new HSIBCmdResult("IWNR5402E", new String[] {
								source.getElementID(), target.getElementID(),
								Integer.toString(sourceReturnCode), Integer.toString(targetReturnCode),
								Integer.toString(sourceReasonCode, 16), Integer.toString(targetReasonCode, 16) }));
					} else {
						successfulPairs.add(pair);
					}

					// Only failed pairs in state "Prepared" reach updatePairLastResult here. A
					// failed pair in any other state gets setLastResult but no update call.
					if(pair.getState().equals("Prepared")  && (sourceFailed || targetFailed)) 	{
						pairsToSetLastResult.add(pair);
						updateLastResults = true;
					} 
					}
				} catch (VolumeBuildException e) {
					Log.exception(this, METHOD, e);
				}
				// The offset advances even when the pair is not found or VolumeBuildException is
				// caught. This keeps the swap elements aligned with the copysets.
				arrayOffset += 92;
			}
			if(updateLastResults) {
				Iterator<PairLocal> listItr = pairsToSetLastResult.iterator();
				while(listItr.hasNext()) {
					PairLocal pl = listItr.next();
					Repository.pair.updatePairLastResult(pl);
				}
				updateLastResults = false;
			}
		}
		
		// If any pair failed, the pairs that succeeded get IWNR5403I naming their own volumes.
		// Otherwise the error was not pair-level, so every pair gets IWNR5425E with the session's
		// IOS or SDM codes.
		if (pairLevelErrors) {
			Iterator<PairLocal> itr = successfulPairs.iterator();
			while (itr.hasNext()) {
				PairLocal pair = itr.next();
				String sourceId = pair.getSourceID();
				String targetId = pair.getTargetID();
				if (!sessionDirection) {
					String temp = sourceId;
					sourceId = targetId;
					targetId = temp;
				}
				pair.setLastResult(new HSIBCmdResult("IWNR5403I", new String[] {
						sourceId, targetId }));
				Repository.pair.updatePairLastResult(pair);
			}
		} else {
			Iterator<PairLocal> itr = successfulPairs.iterator();
			while (itr.hasNext()) {
				PairLocal pair = itr.next();
				pair.setLastResult(new HSIBCmdResult("IWNR5425E", new String[] {
						sessionName, result.getIOSOrSDMReturnCodeStr(), result.getIOSOrSDMReasonCodeStr() }));
				Repository.pair.updatePairLastResult(pair);
			}
		}
		

		SessionMgr sessionMgr = getSessionMgr();
		// The state is set to its current value, so only the info text changes.
		sessionMgr.getSessionStateMgr(sessionName).changeSessionStateAndUpdateInfo(
				sessionMgr.getSessionStateMgr(sessionName).getState(), "Hyperswap Load Error");
		Log.exit(this, "processLoadError");
		
		
	}
}
