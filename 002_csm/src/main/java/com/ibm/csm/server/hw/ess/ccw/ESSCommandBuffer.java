package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.HWLog;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.tools.ByteArrayConverter;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the source and target volume arrays of one subsystem pair. Across repeated sends it tracks
 * which array indexes must be retried after long busy. The first result passed to addResults
 * collects the sense data of every finished volume.
 */
public class ESSCommandBuffer {

    private static final String CLASS_NAME = "ESSCommandBuffer";

    public static final byte[] LONG_BUSY_SENSE_BYTE_25 = new byte[] {(byte)0x1D, (byte)0x1E};
    public static final byte BYTE_EIGHT_NOT_LONG_BUSY = (byte)0x00;
    public static final byte BYTE_SEVEN_LONG_BUSY = (byte)0xF0;

    public static final byte BYTE_SEVEN_0F13 = (byte)0x0F;
    public static final byte BYTE_EIGHT_0F13 = (byte)0x13;

    // ESSNI redrive return codes
    public static final byte[] BYTES_ESSNI_RC_IMMEDIATE_REDRIVE = new byte[] {(byte)0xEC,(byte)0xFE,(byte)0xDC,(byte)0xAD,(byte)0x00,(byte)0x00,(byte)0x0F,(byte)0x0F};
    public static final byte[] BYTES_ESSNI_RC_SHORT_REDRIVE = new byte[] {(byte)0xEC,(byte)0xFE,(byte)0xDC,(byte)0xAD,(byte)0x00,(byte)0x00,(byte)0x0F,(byte)0x20};
    public static final byte[] BYTES_ESSNI_RC_LONG_REDRIVE = new byte[] {(byte)0xEC,(byte)0xFE,(byte)0xDC,(byte)0xAD,(byte)0x00,(byte)0x00,(byte)0x0F,(byte)0x21};

    public static final byte[] BYTES_ESSNI_RC_COMMAND_FAILED = new byte[] {(byte)0xEC,(byte)0xFE,(byte)0xDC,(byte)0xAD,(byte)0x00,(byte)0x00,(byte)0x0F,(byte)0x26};

    // ESSNI return code asking to redrive the request on the other cluster
    public static final byte[] BYTES_ESSNI_RC_REDRIVE_OTHER_CLUSTER = new byte[] {(byte)0xEC,(byte)0xFE,(byte)0xDC,(byte)0xAD,(byte)0xBE,(byte)0x74,(byte)0x00,(byte)0x07};


    private static final String debugProperty = "com.ibm.csm.server.hw.ess.ccw.ESSCommandBuffer.debug";

    private String sourceBoxName;
    private int sourceLogicalSubsystem;
    private int sourceSSID;
    private int[] sourceVolumeID;
    private String targetBoxName;
    private int targetLogicalSubsystem;
    private int targetSSID;
    private int[] targetVolumeID;

    /**
     * This is the first non-null result given to addResults. Later results only replace its return
     * code and copy finished volumes' sense data into its response data.
     */
    private CCWReturn runningCCWReturn = null;

    private boolean debug = false;

    /**
     * Set when sense data matches the other cluster redrive code. It is cleared at the start of
     * addResults and addResultsForce, so after either call it describes only the latest result.
     */
    private boolean isClusterLSSRedrive = false;

    // Bitmap mode indicator
	private AtomicBoolean usingBitmap = new AtomicBoolean(false);
	/**
	 * Returns the live flag, so a caller can switch bitmap mode through it as well as through
	 * setUsingBitmap.
	 */
	public AtomicBoolean getUsingBitmap() {
		return this.usingBitmap;
	}
	public void setUsingBitmap(boolean b) {
		this.usingBitmap.set(b);
		
	}
	
    /**
      * This list will store the next set of volume indexes to attempt a command with if
      * long busy handling is used.
      */
    List<Integer> mapping = null;

    /**
     * The volume arrays stay null here. getRemainingSize reads the source array when no mapping
     * exists, so addResults needs one of the other constructors.
     */
    public ESSCommandBuffer() {
        debug = CSMConfiguration.get(debugProperty, false);
    }

    public ESSCommandBuffer(
                            String sourceBoxName,
                            int sourceLogicalSubsystem,
                            int sourceSSID,
                            int[] sourceVolumeID,
                            String targetBoxName,
                            int targetLogicalSubsystem,
                            int targetSSID,
                            int[] targetVolumeID) {
    	
    	this (sourceBoxName, sourceLogicalSubsystem,
    	sourceSSID, sourceVolumeID,
        targetBoxName,
        targetLogicalSubsystem,
        targetSSID, targetVolumeID, false);
    }
    
    public ESSCommandBuffer(
                            String sourceBoxName,
                            int sourceLogicalSubsystem,
                            int sourceSSID,
                            int[] sourceVolumeID,
                            String targetBoxName,
                            int targetLogicalSubsystem,
                            int targetSSID,
                            int[] targetVolumeID, boolean isBitMap) {
        this.sourceBoxName = sourceBoxName;
        this.sourceLogicalSubsystem = sourceLogicalSubsystem;
        this.sourceSSID = sourceSSID;
        // Arrays are kept by reference. Source and target arrays are read with the same indexes,
        // so their entries must be in matching order. The target array may be null.
        this.sourceVolumeID = sourceVolumeID;
        this.targetBoxName = targetBoxName;
        this.targetLogicalSubsystem = targetLogicalSubsystem;
        this.targetSSID = targetSSID;
        this.targetVolumeID = targetVolumeID;

        debug = CSMConfiguration.get(debugProperty, false);
        this.usingBitmap.set(isBitMap);
    }


    /**
     * Notify this mapping of the results for another command request. The
     * sense data (if any) will be processed and the index list will be updated
     * to retain only the subscripts of the commands that encountered long busy.
     *
     * The addResults are normally something that should be done immediately after
     * the add method is used.
     *
     * @param ccwReturn
     * @return the volume indexes to retry, or null if ccwReturn is null
     */
    public List<Integer> addResults(CCWReturn ccwReturn) {
    	// Cleared first so that the flag reflects only this result.
    	this.clearClusterLSSRedrive();
        return addResults(ccwReturn, false);
    }

    /**
     * Notify this mapping of the results for another command request. Long busy
     * sense data will be ignored.
     *
     * @param ccwReturn
     * @return the (empty) list of volume indexes to retry, or null if ccwReturn is null
     */
    public List<Integer> addResultsForce(CCWReturn ccwReturn) {
    	this.clearClusterLSSRedrive();
        return addResults(ccwReturn, true);
    }

    /**
     * Walks the remaining indexes (the whole source array on the first call, otherwise the last
     * mapping) and keeps those to retry as the new mapping. Example: source volumes {5,9,12} with
     * long busy on 9 give mapping [1], and getSourceVolumeID then returns {9}. With force nothing
     * is kept, so the mapping becomes empty.
     */
    private List<Integer> addResults(CCWReturn ccwReturn, boolean force) {

        String METHOD_NAME = "addResults(CCWReturn, boolean)";
		boolean bitMapHitLongBusy = false;  // set once a long busy sense is found in bitmap mode
		
        if (debug)
            HWLog.log.entry(this, METHOD_NAME, "ccwReturn: " + ccwReturn + "  force: " + force + " using bitmap " + usingBitmap);

        if (null == ccwReturn) {

            if (debug)
                HWLog.log.info(this, METHOD_NAME, "ccwReturn was null");

            // A null result leaves the mapping and the running result untouched.
            return null;
        }

        if (debug)
            HWLog.log.info(this, METHOD_NAME, "getRemainingSize: " + getRemainingSize());

        List<Integer> newMapping = new LinkedList<Integer>();
        for (int i = 0; i < getRemainingSize(); ++i) {

            int volumeIndex = getRelativeIndex(i);
            
   		 	// In bitmap mode all remaining indexes after a long busy are retried
            if (bitMapHitLongBusy)  {
 	    		
            	// In bitmap mode, once one index hits long busy, every later index is retried
            	// without reading its sense data; earlier ones are not. Example: indexes [0,1,2,3]
            	// with long busy at 1 give [1,2,3].
            	newMapping.add(volumeIndex);
            	
  		    	if (debug) {
    	  		   	HWLog.log.info(this, METHOD_NAME, "Bitmap hit long busy - Added volume index " + volumeIndex + "(" + i + ") to the new mapping for retry." );
  		    	}
 		    		    	
            } else {
            
            	// Sense data is fetched by volume number, which is the array value, not the
            	// position.
            	int volumeNumber = sourceVolumeID[volumeIndex];
            	byte[] senseBytes = ccwReturn.getSenseData(volumeNumber);
            
            	// The sense data is presented in the return data
            	if (debug)
            		HWLog.log.trace(this, METHOD_NAME, "Sense data for volume " + volumeNumber + "(" + i + ")is: " + ByteArrayConverter.buildSenseDataString(senseBytes));
            
            	// Keep track so it can be added to the next request
            	// or if forcing then the sense data is no longer needed
            	// and the sense data can be added to the runningCCWReturn
            	if ((null != senseBytes) &&
            	 (senseBytes.length >= 32)) {
            
            		// Sense data that is null or under 32 bytes drops the index: it is neither
            		// retried nor copied. With force, a long busy is treated like any other
            		// finished volume.
            		if (!force && containsLongBusySense(senseBytes)) {
            			if (debug)
            				HWLog.log.info(this, METHOD_NAME, "Added volume index " + volumeIndex + "(" + i + ") to the new mapping." );
            
            			if (usingBitmap.get()) {
            				
            				bitMapHitLongBusy = true;
            			}
            			newMapping.add(volumeIndex);
            
            		} else {
            
            			// On the first call there is no running result yet, so nothing is copied.
            			// This result becomes the running one below and keeps its own sense data.
            			if (null != runningCCWReturn) {
            				if (debug)
            					HWLog.log.info(this, METHOD_NAME, "Added volume index " + volumeIndex + "(" + i + ") sense data to the runningCCWReturn.");
            
            				// Copy this volume's sense data into its slot of the running response data
            				updateSenseData(senseBytes, 0, runningCCWReturn.getResponseData(), volumeNumber);
            			}
            		}
            	}
            }
        }
        bitMapHitLongBusy = false;
        
        // Take account for return code if no information exists
        // or if the current return code is what will be sent to the
        // calling application
        if (null == runningCCWReturn) {
            if (debug)
                HWLog.log.info(this, METHOD_NAME, "Initialized the runningCCWReturn");

            // The final return code is always that of the latest call.
            runningCCWReturn = ccwReturn;
        } else {

            if (debug)
                HWLog.log.info(this, METHOD_NAME, "Changing the runningCCWReturn returnCode from " +
                        runningCCWReturn.getReturnCode() + " to " + ccwReturn.getReturnCode());

            runningCCWReturn.setReturnCode(ccwReturn.getReturnCode());
        }

        // Return only the mapping of index array entries with the subscript numbers of the array
        // that should be retained for the next mapping request.
        mapping = newMapping;

        if (debug)
            HWLog.log.exit(this, METHOD_NAME, "mapping: " + mapping);

        // The returned list is the same object stored as the mapping, so changing it changes the
        // next filtering and retry. An empty list means nothing is left, and the volume getters
        // then return empty arrays.
        return mapping;
    }

    public int[] getSourceVolumeID() {
        return getFilteredList(sourceVolumeID);
    }

    public CCWReturn getCcwReturn() {
        return runningCCWReturn;
    }

    public String getSourceBoxName() {
        return sourceBoxName;
    }

    public int getSourceLogicalSubsystem() {
        return sourceLogicalSubsystem;
    }

    public int getSourceSSID() {
        return sourceSSID;
    }

    public String getTargetBoxName() {
        return targetBoxName;
    }

    public int getTargetLogicalSubsystem() {
        return targetLogicalSubsystem;
    }

    public int getTargetSSID() {
        return targetSSID;
    }

    public int[] getTargetVolumeID() {
        return getFilteredList(targetVolumeID);
    }

    /**
     * Without a mapping the array itself is returned, not a copy. With a mapping, a new array
     * holds the entries at the mapped indexes, in mapping order.
     */
    private int[] getFilteredList(int[] fullList) {

        // If no mapping then just return the full array
        if (null == mapping) {
            return fullList;
        }

        // If the list is not defined return null
        if (null == fullList) {
            return null;
        }
        // Needs to be filtered
        int[] result = new int[mapping.size()];
        Iterator<Integer> iter = mapping.iterator();
        for (int i = 0; i < result.length && iter.hasNext(); ++i) {
            Integer index = iter.next();
            result[i] = fullList[index];
        }

        return result;
    }

    /**
     * If out of bounds this exception will be thrown, which it should be
     * @param index
     * @return the value of the mapping index to get the correct volumeIndex from
     *  the global array (sourceVolumeID or targetVolumeID)
     *  If no mapping then return the index passed in.
     */
    private int getRelativeIndex(int index) {
        int relativeIndex = index;
        if (null != mapping) {
            relativeIndex = mapping.get(index);
        }

        return relativeIndex;
    }


    /**
     * Get the number of items remaining in the mapping, which will be the list of values
     * that should be added. It should represent ccw commands that will need a retry
     * based on the last addResults().
     *
     * If no mapping it will return the length of the source volume array.
     *
     * @return the number of volumes still to be processed
     */
    protected int getRemainingSize() {
        if (null == mapping) {
            // Throws NullPointerException if no source array was given.
            return sourceVolumeID.length;
        }

        return mapping.size();
    }


    /**
     * This method takes the sense data from another byte[] at the specified offset
     * and sets the data for one index location.
     *
     * @param fromData the array to copy from
     * @param fromVolumeIndex the volume slot to read from the from array
     * @param toData the array to copy into
     * @param toVolumeIndex the volume slot to write in the to array
     */
    private void updateSenseData(byte[] fromData, int fromVolumeIndex,
            byte[] toData, int toVolumeIndex) {
        try {
            // Sense data sits in 32-byte slots: slot 0 is bytes 0 to 31 and slot 9 is bytes 288 to
            // 319. Any failure is logged and swallowed, and bytes already written stay.
            int fromIndex = fromVolumeIndex * 32;
            int toIndex = toVolumeIndex * 32;

            for (int i = 0; i < 32; ++i) {
                toData[toIndex++] = fromData[fromIndex++];
            }
        } catch (Exception ex) {
            HWLog.log.exception(this, "updateSenseData", ex);
        }
    }

    /**
     * Returns true if the sense byte at the given index equals any of the values.
     *
     * @param sense
     * @param values
     * @param index
     * @return
     */
    public static boolean senseDataByteEquals(byte[] sense, byte[] values, int index) {

        if (null == values) {
            return false;
        }

        boolean result = false;

        for (int i = 0; i < values.length; ++i) {
            // All values are checked without stopping at the first match; the result is the same
            // either way.
            result |= (ESSCommandBuffer.senseDataByteEquals(sense, values[i], index));
        }

        return result;
    }

    /**
     * Returns true if the sense byte at the given index equals the value.
     *
     * @param sense
     * @param value
     * @param index
     * @return
     */
    public static boolean senseDataByteEquals(byte[] sense, byte value, int index) {

        if (null == sense) {
            return false;
        }

        // An index past the end yields false instead of an exception.
        if (sense.length <= index) {
            return false;
        }

        return (value == sense[index]);

    }

    /*
     * A long busy has byte 25 equal to 0x1D or 0x1E, byte 8 not 0 and byte 7 equal to 0xF0,
     * or one of the redrive or 0x0F13 codes
     */
    public boolean containsLongBusySense(byte[] senseBytes) {

        // Quick drop to bail if senseBytes is short
        // which is a valid response code for commands if they were not processed
        if ((null == senseBytes) ||
            (senseBytes.length < 32)) {
            return false;
        }
        // Long busy sense sequence
        if (ESSCommandBuffer.senseDataByteEquals(senseBytes, LONG_BUSY_SENSE_BYTE_25, 25) &&
            !ESSCommandBuffer.senseDataByteEquals(senseBytes, BYTE_EIGHT_NOT_LONG_BUSY, 8) &&
            ESSCommandBuffer.senseDataByteEquals(senseBytes, BYTE_SEVEN_LONG_BUSY, 7)) {
           return true;
        }
        // ESSNI redrive codes
        else if (containsRedrive(senseBytes, BYTES_ESSNI_RC_IMMEDIATE_REDRIVE)) {
     	   return true;
        }
        else if (containsRedrive(senseBytes, BYTES_ESSNI_RC_SHORT_REDRIVE)) {
     	   return true;
        }
        else if (containsRedrive(senseBytes, BYTES_ESSNI_RC_LONG_REDRIVE)) {
     	   return true;
        }
        // Check Redrive for ESSNI Long Busy - Send to Other Cluster
        else if (checkESSNIOtherClusterRedrive(senseBytes)) {
     	   // Checked only after the earlier codes fail. A match also sets isClusterLSSRedrive, so
     	   // this method has a side effect. Sense data matching an earlier pattern never sets the
     	   // flag.
     	   return true;
        }
        // 0x0F13 long busy code
        else if (ESSCommandBuffer.senseDataByteEquals(senseBytes, BYTE_SEVEN_0F13, 7) &&
           ESSCommandBuffer.senseDataByteEquals(senseBytes, BYTE_EIGHT_0F13, 8)) {
           return true;
        }

        return false;
    }

    /**
     * Compares the leading bytes only, so an 8-byte code matches sense bytes 0 to 7. Null or
     * shorter sense data gives false; a null code array throws NullPointerException.
     */
    public static boolean containsRedrive(byte[] senseBytes, byte[] redriveBytes) {

        if (senseBytes == null
        ||  senseBytes.length < redriveBytes.length) {
            return false;
        }

        for (int i = 0; i < redriveBytes.length; i++) {
            if (senseBytes[i] != redriveBytes[i]) {
                return false;
            }
        }

        return true;
    }

    private boolean checkESSNIOtherClusterRedrive(byte[] senseBytes) {
    	
    	boolean returnValue = containsRedrive(senseBytes, BYTES_ESSNI_RC_REDRIVE_OTHER_CLUSTER);
    	
    	// Flag the other cluster redrive so callers can handle it separately
    	if (returnValue)
    		setClusterLSSRedrive();
    	
    	return returnValue;
    }

    /**
     * Extract the long busy volumes
     *
     * @param ccwReturn
     * @return get the ordinal positions in the volume array that contain long busy, and will need
     * 			to be redriven.
     */
    public List<Integer> extractVolumesWithLongBusySense(CCWReturn ccwReturn) {

        // Unlike addResults, this reads every 32-byte slot of the response data by slot number. It
        // leaves the mapping and the running result unchanged. It may set isClusterLSSRedrive
        // without clearing it first. ccwReturn must not be null.
        String METHOD_NAME = "extractVolumesWithLongBusySense(CCWReturn)";

        HWLog.log.entry(CLASS_NAME, METHOD_NAME, "ccwReturn: " + ccwReturn);

        List<Integer> newMapping = new LinkedList<Integer>();

        byte[] responseData = ccwReturn.getResponseData();
        if ((null == responseData) || (responseData.length < 32)) {
            // No sense data for any volume, so nothing can be identified as long busy
            HWLog.log.info(CLASS_NAME, METHOD_NAME,
                    "responseData was null or too short so no command could have long busy");
            // Returns null, not an empty list, when no full slot exists.
            return null;
        }

        // Remainder bytes are ignored: 100 bytes give 3 slots.
        int arrLength = responseData.length / 32;
        HWLog.log.info(CLASS_NAME, METHOD_NAME, "There are " + arrLength + " number of volumes with sense data to parse");
        for (int volNum = 0; volNum < arrLength; ++volNum) {

            // The slot number is passed here where addResults passes a volume number.
            byte[] senseBytes = ccwReturn.getSenseData(volNum);

            if ((null == senseBytes) ||
                    (senseBytes.length < 32)) {
                // Something wrong with this one and since no sense bytes, then assume over
                HWLog.log.info(CLASS_NAME, METHOD_NAME, "SenseBytes was null or too short for index: " + volNum);
                continue;
            }

            if (containsLongBusySense(senseBytes)) {
                HWLog.log.info(CLASS_NAME, METHOD_NAME, "Adding volNum(" + volNum + ") to the list of volumes with long busy errors");
                newMapping.add(new Integer(volNum));
            }
        }

        HWLog.log.exit(CLASS_NAME, METHOD_NAME, "newMapping: " + newMapping);

        // Return only the mapping of index array entries with the subscript numbers of the array
        // that should be retained for the next mapping request.
        return newMapping;
    }
    
    private void setClusterLSSRedrive() {
    	this.isClusterLSSRedrive = true;
    }
    
    private void clearClusterLSSRedrive() {
    	this.isClusterLSSRedrive = false;
    }
    
    public boolean isClusterLSSRedrive() {
    	return this.isClusterLSSRedrive;
    }

}
