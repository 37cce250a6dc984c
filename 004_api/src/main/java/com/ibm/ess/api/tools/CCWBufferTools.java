package com.ibm.ess.api.tools;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.PPRCBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * CCWBufferTools
 * The purpose of this class is to handle the creation of lists of CCWBuffers
 * that are to be submitted in their own group.
 *
 * The goal here is to take a single LSS command that has many CCWs and 
 * build a collection of LSS commands, each with a group of the CCWs and the
 * matching part of the identifier buffer.
 */
public class CCWBufferTools {

	private static final String CLASS_NAME = "CCWBufferTools"; 
	
	/**
	 * Given a LSS CCW Buffer and the max number of CCWs per group, return
	 * a collection of CCWBuffer[] arrays that must be sent in separately.
	 * 
	 * If for some reason a failure of some sort occurs (i.e., can't split, not a lss ccw buffer)
	 * then just return the LSS buffer in the list.
	 * 
	 * @param lssCCWBuffer Buffer to split up
	 * @param groupSize Maximum number of CCWs per group
	 * @return A collection of group specific LSS commands
	 */
	public static List<CCWBuffer[]> splitPPRCLSSCCW(CCWBuffer lssCCWBuffer, int groupSize) {
		List<CCWBuffer[]> result = new ArrayList<CCWBuffer[]>();
		final String METHOD_NAME = "splitLSSCCW"; 
		
		if (lssCCWBuffer == null ) {
			Logger.error(CLASS_NAME, METHOD_NAME, 
					"lssCCWBuffer is null");
			
			//return a collection with the original buffer for later processing
			result.add(new CCWBuffer[] {lssCCWBuffer});
			return result;			
		}
		
		else if (!isPPRCBufferCommand(lssCCWBuffer)) {
			Logger.error(CLASS_NAME, METHOD_NAME, 
					"lssCCWBuffer is not instanceof PPCRBuffer");
			
			//return a collection with the original buffer for later processing
			result.add(new CCWBuffer[] {lssCCWBuffer});
			return result;			
		}
		
		PPRCBuffer pprcBuffer = (PPRCBuffer) lssCCWBuffer;
		
		if (pprcBuffer.getNumberCCWs() <= groupSize) {
			//we should be good to send in this call. 
			result.add(new CCWBuffer[] {pprcBuffer});		
		}
		else {  //we have more CCW than will fit in a command execution
			//split the CCWs and the identifier buffer into matching groups
			
			List<CCWBuffer[]> ccwBufferGroups = splitCCWs(pprcBuffer.getCCWBuffers(), groupSize);
			List<byte[]> identifierBufferGroups = splitIdentifierBuffer(pprcBuffer.getCCWIdentifierBuffer(), groupSize);
			
			if (ccwBufferGroups.size() != identifierBufferGroups.size()) {
				//we ran into a problem splitting the arrays
				//just return back the original.  The client will have to deal with it.
				Logger.error(CLASS_NAME, METHOD_NAME, new StringBuffer("The two groups have different sizes.  Need to bail out.")
						.append(" ccwBufferGroups.size()=").append(ccwBufferGroups.size())
						.append(" identifierBufferGroups.size()").append(identifierBufferGroups.size())
						.toString());
				result.add(new CCWBuffer[] {lssCCWBuffer});
				return result;
			}
			
			//now create the buffers
			for (int i = 0; i < ccwBufferGroups.size(); i++) {
				CCWBuffer[] ccwBuffers = ccwBufferGroups.get(i);
				byte[] identifierBuffer = identifierBufferGroups.get(i);
				
				PPRCBuffer lssGroupBuffer = new PPRCBuffer(ccwBuffers, 
						lssCCWBuffer.getOptions(), 
						identifierBuffer,
						pprcBuffer.getSourceBoxName(),
						pprcBuffer.getTargetBoxName() ); 
				
				result.add(new CCWBuffer[] {lssGroupBuffer});
			}
			
		}
		
		Logger.debug(CLASS_NAME, METHOD_NAME, 
				"Split buffer into " + result.size() + " groups.");
		return result;
	}
	
	/**
	 * Determines whether or not the give CCWBuffer is of the proper type.
	 * @param ccwCommand A CCWBuffer of unknown type
	 * @return true if instance of PPRCBuffer
	 */
	public static boolean isPPRCBufferCommand(CCWBuffer ccwCommand) {
		return ccwCommand instanceof PPRCBuffer;
	}
	
	
	/**
	 * Returns whether or not the CCWBuffer given is a PPRC command 
	 * that ESS Client knows about, judged by the first byte of the command
	 * buffer: 98, 99, 100, 102, 103
	 * @param ccwCommand A command of unknown type
	 * @return true if this is one of the PPRC commands types we know about
	 */
	public static boolean isPPRCCommand(CCWBuffer ccwCommand) {

		boolean isPPRC;
		byte suborder = ccwCommand.getCCWCommandBuffer()[0];

		switch (suborder) {
		case 98:
		case 99:
		case 100:
		case 102:
		case 103:
			isPPRC = true;
			break;
		default:
			isPPRC = false;
			break;
		}

		return isPPRC;
	}
	
	
	/**
	 * For cases when a PPRCBuffer has more CCWs than can be accomodated in 
	 * one call, we need to split up the CCWs into their respective
	 * groups so they can be sent in separately and then reassembled upon
	 * the results being returned.
	 * 
	 * @param ccws
	 * @param groupSize
	 * @return
	 */
	public static List<CCWBuffer[]> splitCCWs(CCWBuffer[] ccws, int groupSize) {
		final String METHOD_NAME = "splitCCWs";
		List<CCWBuffer[]> splitCCWs = new ArrayList<CCWBuffer[]>();
		
		if (ccws == null || ccws.length == 0) {
			//nothing to split
			return splitCCWs;
		}
		
		for (int i = 0; i < ccws.length; ) {
			
			int arrLen = Math.min(groupSize, ccws.length - i );
			CCWBuffer[] ccwGroup = new CCWBuffer[arrLen];
			
			for (int j = 0; j < groupSize && i < ccws.length; j++, i++) {
				
				if (i < ccws.length) {
					ccwGroup[j] = ccws[i];
				}
			}
			
			splitCCWs.add(ccwGroup);
		}
		
		Logger.debug(CLASS_NAME, "splitCCWs", 
				"Split buffer into " + splitCCWs.size() + " groups.");
		
		return splitCCWs;
	}
	
	
	/**
	 * For cases when a PPRCBuffer has many CCW groups then it can be too large to
	 * send at once.  In this case, we need to split up the buffer 
	 * so that it can be sent in groups and then the return values can be joined back
	 * to the original calling request.
	 * 
	 * @param identifierBuffer
	 * @param groupSize
	 * @return A List of identifier buffers, each holding groupSize ints at most.
	 * 
	 */
	public static List<byte[]> splitIdentifierBuffer(byte[] identifierBuffer, int groupSize) {
		List<byte[]> splitIdentifiers = new ArrayList<byte[]>();
		
		if (identifierBuffer == null || identifierBuffer.length == 0) {
			//nothing to split
			return splitIdentifiers;
		}
		
		//multiple group size by int size
		int groupSizeAdjustedForInt = groupSize * ByteArrayConverter.NUMBER_BYTES_PER_INTEGER;
		
		for (int i = 0; i < identifierBuffer.length; ) {
			int arrLen = Math.min(groupSizeAdjustedForInt, identifierBuffer.length - i );
			byte[] identifierGroup = new byte[arrLen];
			
			for (int j = 0; j < groupSizeAdjustedForInt && i < identifierBuffer.length; j++, i++) {
				if (i < identifierBuffer.length) {
					identifierGroup[j] = identifierBuffer[i];
				}
			}
			
			splitIdentifiers.add(identifierGroup);
		}
			
		return splitIdentifiers;
	}
	
	
	public static CCWReturn[] mergeCCWReturns(List<CCWReturn[]> ccwReturns) {
		final String METHOD_NAME = "mergeCCWReturns";
		
		if (null == ccwReturns) {
			Logger.error(CLASS_NAME, "mergeCCWReturns", 
					"ccwReturns was null");
			return new CCWReturn[0];
		}
		
		List<CCWReturn> ccwReturnConsolidatedList = new ArrayList<CCWReturn>();
		
		for (int i = 0; i < ccwReturns.size(); i++) {
			CCWReturn[] ccwReturnGroup = ccwReturns.get(i);
					
			ccwReturnConsolidatedList.addAll(Arrays.asList(ccwReturnGroup));
		}
		
		CCWReturn[] results = ccwReturnConsolidatedList.toArray(new CCWReturn[ccwReturnConsolidatedList.size()]);
		
		Logger.debug(CLASS_NAME, "mergeCCWReturns", 
				"results length: " + results.length);
		
		return results;
	}
}
