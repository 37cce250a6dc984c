/*
 * Builds and sends the change-global-options command for a session's hyperswap sequence.
 * buildBuffer gets the SSID map and pairs from ZOSHyperswapManager and has the manager build the
 * header with the first policy byte. It then writes the second policy byte at a fixed offset. The
 * static issue method picks the sequence, checks that a handler exists, sends the buffer
 * synchronously and maps the transport-level and response-level return codes to a CmdResult.
 */
package com.ibm.csm.server.session;

import com.ibm.csm.common.Pair;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.client.hyperswap.HSIBCommandResult;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapResponsePacket;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

public class ZOSChangeGlobalOptionsCommand {
	    
	  	private final String sessionName;
	  	private final String sequenceName;
	    private final static byte  iosFunctionCode           = 0x35;
	    private final static int  sdmFunctionCode           = 0xb4;
	    private final int size = 92;  	    
	    
	    private final byte HSID_UPDATE_HIGHESTPRIORITY                            = (byte) 0x80;  /* Highest priority for load */
	    private final byte HSID_UPDATE_DISALLOWNONMULTITARGET                     = (byte) 0x40;  /* Disallow non-multi target */
	    private final byte HSID_UPDATE_RESERVEPROCESS                             = (byte) 0x20;  /* Reserves are handled by hardware */
	  
	    private final byte HSID_SWAP_HIGHESTPRIORITY                              = (byte) 0x80;
	    private final byte HSID_DISALLOW_NONMULTITARGET                           = (byte) 0x40;
	    private final byte HSID_NEW_RESERVEPROCESS		= (byte) 0x20;

		private final int POLICY_BYTE_2 = 27; // index is 0, so this is area 28

		
		public ZOSChangeGlobalOptionsCommand(String sessionName, String sequenceName) {
			this.sessionName = sessionName;
			this.sequenceName = sequenceName;
		}

		/**
		 * Worked example for policy byte 1: with setMMMMPriorities true it is 0x80|0x40|0x20 =
		 * 0xE0, and with false it is just 0x20.
		 */
		public byte[] buildBuffer(boolean setMMMMPriorities) throws UnsupportedEncodingException {
			ZOSHyperswapManager hsManager = ZOSHyperswapManager.getInstance();
			byte policyByte1 = 0;
			if (setMMMMPriorities){
				policyByte1 = (byte) (HSID_UPDATE_HIGHESTPRIORITY | HSID_UPDATE_DISALLOWNONMULTITARGET);			
			}
			//Reserve Handled By Hardware always set flag on
			policyByte1 |= HSID_UPDATE_RESERVEPROCESS;
			
			Map<ZOSHyperswapManager.SSIDPair, List<Pair>> ssids = hsManager.getSsidMap(sessionName, false, false, sequenceName);
			List<Pair> pairs = hsManager.getPairs(ssids);
			byte[] buffer = hsManager.getSsidArrayHeader(ssids, pairs, sessionName, iosFunctionCode, policyByte1, size, sequenceName, false);	
			
			// Unlike byte 1, each bit here depends on a session check. For example, priorities
			// requested with both checks true and hardware reserves supported gives
			// 0x80|0x40|0x20.
			byte policyByte2 = 0;
			if (setMMMMPriorities){
				if (hsManager.isMultiTargetPriorityBitNeeded(sessionName)){
					policyByte2 = HSID_SWAP_HIGHESTPRIORITY;
				}
				if (hsManager.isDisallowNonMultiTargetSystem(sessionName)){
					policyByte2 |= HSID_DISALLOW_NONMULTITARGET;
				}		
			}
			if (hsManager.isHardwareReservesSupportSet(sessionName)){
				policyByte2 |= HSID_NEW_RESERVEPROCESS;
			}
			// Overwrites whatever the header builder left at this offset, so the header buffer
			// must be at least 28 bytes long.
			buffer[POLICY_BYTE_2] = policyByte2;

			return buffer;
		}

		public static CmdResult issueChangeGlobalOptionsCommand(String sessionName, boolean callerHasLock, boolean setMMMMPriorities) {
			String METHOD = "issueChangeGlobalOptionsCommand";
			
			// The sequence is resolved before the handler lookup because the handler is looked up
			// per session and sequence.
			String sequenceName = findSequenceName(sessionName);
			ZOSChangeGlobalOptionsCommand command = new ZOSChangeGlobalOptionsCommand(sessionName, sequenceName);
			ZOSHyperswapManager hsManager = ZOSHyperswapManager.getInstance();
			ZOSHyperswapHandler hsHandler = hsManager.getHyperswapHandler(sessionName, sequenceName);
			if (hsHandler == null) {
				return new CmdResult("IWNR1824E", new String[0]);
			}
			
	  		byte[] buffer;
			try {
				buffer = command.buildBuffer(setMMMMPriorities);
			} catch (UnsupportedEncodingException e) {
				Log.exception(ZOSChangeGlobalOptionsCommand.class, METHOD, e);
				return new CmdResult("IWNR2999E", new String[0]);
			}
	  		// A blocking send that uses the handler's default timeout; callerHasLock is passed
	  		// through unchanged.
	  		HSIBCommandResult result = hsHandler.sendHISBCommandSync(sdmFunctionCode, buffer.length, buffer, hsHandler.getDefaultTimeout(), callerHasLock);
	  		
	  		// A nonzero code here comes from the send itself, so no response reason code exists
	  		// and "0" is reported in its place.
	  		if (result.getReturnCode() != 0) {
	  			return new CmdResult("IWNR5425E", new String[] {sessionName, Integer.toString(result.getReturnCode()), "0"});
	  		}
	  		
	  		ZOSHyperswapResponsePacket packet = result.getResults();
	  		
	  		// The send succeeded but the response packet carries a failure, so its own return and
	  		// reason codes are reported.
	  		if (packet.getReturnCode() != 0) {
	                return new CmdResult("IWNR5425E", new String[] {sessionName, Integer.toString(packet.getReturnCode()), Integer.toString(packet.getReasonCode())}); 
	        }

			return new CmdResult("IWNH1000I", new String[0]);
		}

		/**
		 * Returns the first participating sequence whose hyperswap config is loaded, or else the
		 * first participating sequence, or else "H1-H2" when there are none. For example, with
		 * sequences A and B where only B is loaded, the result is B; with neither loaded, it is A.
		 */
		private static String findSequenceName(String sessionName) {
			String sequenceName = null;
			StateMgr stateMgr = StateMgr.getStateMgr(sessionName);
			for (String sequence : stateMgr.getParticipatingSequences()) {
				if (stateMgr.hasHyperswapConfigBeenLoaded(sequence)) {
					return sequence;
				}
				if (sequenceName == null) {
					sequenceName = sequence;
				}
			}
			if (sequenceName == null) {
				return "H1-H2";
			}
			return sequenceName;
		}

}
