package com.ibm.ess.api.client;

import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.sense.ControlUnitSense;
import com.ibm.ess.api.sense.UnknownSenseFormatException;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;
import com.ibm.ess.api.tools.ParameterConstants;

import java.util.ArrayList;
import java.util.Map;

/**
 * <code>ZOSCCWResult</code> tracks the state of a CCWResultData asynch request
 * at the API client level, and handles pulling the result data together to send back
 * to the client.
 */
public class ZOSCCWResult 
{
    // One flag per CCW, set when its sequence has completed.
    private boolean[] ccwsReceived;
    
    private CommandInformation commandInfo;
    private int zosID;
    // Command Completion Address buffer.
    private int[] ccwIdBuffer;
    // CCWResults, indexed by CCW id (cca); the list contains arrays of Bytes.
    private ArrayList<Byte[]> senceDataArr;
    // Array of completion codes indexed by CCW id. 
    private int[] returnCodes;
    private ZOSSocketCommunicationHandler handler;
    
    private int resultType;
    
	/**
	 * This is called by the ZOSSocketCommunicationHandler when a CCW sequence
	 * is completed.  It will track the number of completed sequeces, and send the information
	 * back when all have been completed.
	 */
    void completeSequence(int sequenceNumber, int rc, byte[] data)
    {
    	final String METHOD_NAME = "completeSequence";
        // Sequence numbers are one-based; convert to a zero-based index.
        int zeroOriginSequenceNumber = sequenceNumber - 1;     
    	int cca = ccwIdBuffer[zeroOriginSequenceNumber];
        Logger.entry(this, METHOD_NAME, "entry: Completed Seq " + zeroOriginSequenceNumber + ", rc = " + rc + 
    			", cca = " + cca + ", commandID " + commandInfo.getCommandID() + ", datalen = " + (data == null ? 0 : data.length));
        final int SENSE_SIZE = 32;
        int returnSize = SENSE_SIZE;
        // Valid ccw identifier, flag as complete and set sense bytes.
        ccwsReceived[zeroOriginSequenceNumber] = true; 
        // For non-connection errors with sense data, use the reason code from the sense.
        if ((rc != 0) && (rc < 900 || rc > 1000) && data != null) {
                try {
                    ControlUnitSense sd = new ControlUnitSense(data);
                    rc = sd.getReasonCode();
                } catch (IllegalArgumentException e) {
                    // sense could not be parsed; keep the original rc
		} catch (UnknownSenseFormatException e) {
                    // sense could not be parsed; keep the original rc
		}
        }
        
        // cca indexes the 256-entry tables, so it must lie in 0..255.
        returnCodes[cca] = rc;
        if (data != null) {
            senceDataArr.set(cca,getByteArray(data)); 
        }
        // Only the call that completes the last outstanding sequence assembles and delivers the
        // result.
        if (isComplete())
        {
        	Logger.info(this, METHOD_NAME, "All ccws have been completed for this command: " + commandInfo.getCommandID()+ ", and zosCmdId = " + zosID);
        	// Determine highest severity errorCodes
        	int highestErrorCode = 0;
        	for (int i=0; i<returnCodes.length; i++) {
        		if (returnCodes[i] > highestErrorCode) highestErrorCode = returnCodes[i];
        	}
        	// Get the lock on the outstanding map and send the data back.
        	IZOSConnectionMonitor conn = ZOSConnectionManager.findConnectionByID(handler.getZOSID());
        	if (conn == null){
            	Logger.error(this, METHOD_NAME, "conn is null: " + handler.getZOSID());
                return;
        	}
            Map zosOutstandingCommandIds = ZOSConnectionManager.findConnectionByID(handler.getZOSID()).getZOSOutstandingCommandIds();
    		synchronized (zosOutstandingCommandIds)
            {
    			zosOutstandingCommandIds.remove(new Integer(zosID));
    			byte[] sense = null;
    			boolean queryResult = false;
    			if (isCommand())
    			{
    				// command
    				// sense buffer is built of only 32 bytes max per returnCode
        			sense = new byte[returnSize*returnCodes.length];
    			}
    			else if (isQuery() && ccwsReceived.length == 1)
    			{
    				// single query
    				returnSize = data.length;
        			// The buffer is sized from the data of this final completion and filled from
        			// slot cca, which holds this sequence's sense when data was given.
        			sense = new byte[data.length];
        			queryResult = true;
    			}
    			else
    			{
    				// some unknown result
    				Logger.warn(this, METHOD_NAME, "Unexpected Result Type: " + resultType);
    				returnSize = data.length;
        			sense = new byte[data.length*returnCodes.length];
    			}
            	for (int i=0;i<returnCodes.length;i++) 
            	{
            		byte[] arr;
            		if (queryResult == false)
            			arr = getbyteArray(senceDataArr.get(i));
            		else
            			arr = getbyteArray(senceDataArr.get(cca));
            		if (arr == null) arr = new byte[0]; // correct mistake on no sense with good rc (makes sense buffer correct!)
            		// if rc is nonzero and no sense was returned,
            		// use the rc itself as the result bytes
            		if ((returnCodes[i] > 0) && (arr.length == 0))
            		{
            			// A failing code with no sense is returned as the bytes of the code
            			// itself, truncated to returnSize.
            			arr = ByteArrayConverter.buildByteArrayFromInteger(returnCodes[i]);
            		}
            		System.arraycopy(arr,0,sense,returnSize*i,Math.min(returnSize, arr.length));
            		//if single query break at first response (no meaning continuing)
            		if (queryResult)
            			break;
            	}
            	// Callers only see 0 or 1. Details remain in the per-CCW sense bytes.
            	if (highestErrorCode != 0) highestErrorCode = 1;
            	commandInfo.setResultData(highestErrorCode,sense);
            	// Removed while the outstanding-ids lock is still held, so both maps are updated
            	// together.
            	handler.commandInfoMap.remove(new Integer(commandInfo.getCommandID()));
            }
    		Map commandResultsMap = conn.getCommandResultsMap();
    		// This map is locked separately, after the outstanding-ids lock has been released.
    		synchronized(commandResultsMap){
                commandResultsMap.remove(new Integer(zosID));
    		
    		}
        }
    }
    
    ZOSCCWResult(int numCCWs, CommandInformation cmdInfo, byte[] cks, int zosID, int resultType,ZOSSocketCommunicationHandler handler)
    {
    	this.handler = handler;
        commandInfo = cmdInfo;
        this.zosID = zosID;
        ccwsReceived = new boolean[numCCWs];
        // cks is decoded into one CCW id per sequence, indexed by zero-based sequence number.
        ccwIdBuffer = ByteArrayConverter.buildIntArrayFromByteArray(cks);
        for (int i=0; i<ccwsReceived.length; i++) ccwsReceived[i] = false;
        // Sized 256 regardless of numCCWs, because entries are indexed by CCW id rather than by
        // sequence.
        returnCodes = new int[256]; 
        // Sense data entries are initialized to empty.
        senceDataArr = new ArrayList<Byte[]>(0);
        // Every slot starts as an empty array, so slots with no sense copy nothing.
        for (int i=0; i<256; i++)
        	senceDataArr.add(new Byte[0]);
        this.resultType = resultType;
    }
   
    /**
     * convenience to see if async result is a command. 
     */
    boolean isCommand(){
    	return resultType == ParameterConstants.FUNCTION_CCW_COMMAND;	
    }
    
    /**
     * convenience to see if async result is a query. 
     */
    private boolean isQuery(){
    	return resultType == ParameterConstants.FUNCTION_CCW_QUERY;
    }
    
    /** 
     *  Convert a byte array of primitives into a byte array of objects.
     */
    private Byte[] getByteArray(byte[] bytes) 
    {
    	Byte[] arrBytes = new Byte[bytes.length];
    	for (int i = 0; i < bytes.length; i++)
    		arrBytes[i] = new Byte(bytes[i]);
    	return arrBytes;
    }	

    
    /** 
     *  Convert an object array of Byte into a byte array of primitives.
     */
    private byte[] getbyteArray(Byte[] bytes) 
    {
    	byte[] arrBytes = new byte[bytes.length];
    	for (int i = 0; i < bytes.length; i++)
    		arrBytes[i] = bytes[i].byteValue();
    	return arrBytes;
    }	
    
	/**
	 * True only when every sequence flag is set.
	 */
	private boolean isComplete() 
	{
		boolean retVal = true;
		for(int i=0; i<ccwsReceived.length; i++)
		{
			if (!ccwsReceived[i])
			{ 
				retVal = false;
				break;
			}
		}
		return retVal;
	}
}
