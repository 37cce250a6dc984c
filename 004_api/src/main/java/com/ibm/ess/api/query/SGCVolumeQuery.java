package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.query.result.SGCVolumeQueryResult;

/**
 * Starts a SGC query for one or more ESS CKD or FBA devices
 *
 */
public class SGCVolumeQuery extends ReadSubSystemData {

    /**
     * One CCW per volume ID, all with the same LSS and device type. The size and LSS getters read
     * only element 0 as representative of the whole array, so the array must hold at least one
     * CCW.
     */
    private SGCVolumeQueryCCW[] safeGuardCopyCCWs;

    /**
     * Instantiates a new SGC volume query for one ESS CKD or FBA device.
     *
     * @param options the options specified by Interface
     * {@link com.ibm.ess.api.query.ReadSubSystemOptions ReadSubSystemOptions}
     * @param sourceLssDeviceType the source LSS device type as specified by
     * {@link com.ibm.ess.api.device.ESSDeviceType ESSDeviceType}
     * @param sourceLogicalSubsystem the source logical subsystem ID
     * @param sourceVolumeID the source volume ID
     * @throws CommandCreationException caused by a problem with an input
     * parameter
     */
    public SGCVolumeQuery(int[] options, int sourceLssDeviceType,
	    int sourceLogicalSubsystem, int sourceVolumeID) throws CommandCreationException {

	super(options, sourceLssDeviceType, sourceLogicalSubsystem,
		new int[] {sourceVolumeID});
      
	// The single-volume path fills the array directly with exactly one CCW.
	this.safeGuardCopyCCWs = new SGCVolumeQueryCCW[1];

	this.safeGuardCopyCCWs[0] = new SGCVolumeQueryCCW(options, sourceLssDeviceType,
		sourceLogicalSubsystem, sourceVolumeID);
	
    }

    /**
     * Instantiates a new SGC volume query for one or more ESS CKD or FBA
     * device.
     *
     * @param options the options specified by Interface
     * {@link com.ibm.ess.api.query.ReadSubSystemOptions ReadSubSystemOptions}
     * @param sourceLssDeviceType the source LSS device type as specified by
     * {@link com.ibm.ess.api.device.ESSDeviceType ESSDeviceType}
     * @param sourceLogicalSubsystem the source logical subsystem ID
     * @param sourceVolumeIDs one or more source volume IDs as an array of int
     * @throws CommandCreationException caused by a problem with an input
     * parameter
     */
    public SGCVolumeQuery(int[] options, int sourceLssDeviceType,
	    int sourceLogicalSubsystem, int[] sourceVolumeIDs) throws CommandCreationException {

	super(options, sourceLssDeviceType, sourceLogicalSubsystem,
		sourceVolumeIDs);

	// An empty sourceVolumeIDs gives a zero-length array if the super call accepts it. After that
	// getCCWCommandBuffer and the size and LSS getters throw ArrayIndexOutOfBoundsException.
	SGCVolumeQueryCCW[] ccws = createCCWBuffers(options, sourceLssDeviceType,
		sourceLogicalSubsystem, sourceVolumeIDs);
	setCCWBuffers(ccws);
    }

    /**
     * Creates the CCW buffers.
     *
     * @param options the options specified by Interface
     * {@link com.ibm.ess.api.query.ReadSubSystemOptions ReadSubSystemOptions}
     * @param sourceLssDeviceType the source LSS device type as specified by
     * {@link com.ibm.ess.api.device.ESSDeviceType ESSDeviceType}
     * @param sourceLogicalSubsystem the source logical subsystem ID
     * @param sourceVolumeIDs the source volume IDs as an array of int
     * @return the sGC volume query ccw[]
     */
    private SGCVolumeQueryCCW[] createCCWBuffers(int[] options,
	    int sourceLssDeviceType, int sourceLogicalSubsystem, int[] sourceVolumeIDs) {
	int arrLen = sourceVolumeIDs.length;

	SGCVolumeQueryCCW[] queryCCWs = new SGCVolumeQueryCCW[arrLen];

	// CCW order follows sourceVolumeIDs, and duplicate IDs give duplicate CCWs.
	for (int i = 0; i < arrLen; i++) {
	    queryCCWs[i] = new SGCVolumeQueryCCW(options, sourceLssDeviceType,
		    sourceLogicalSubsystem, sourceVolumeIDs[i]);
	}

	return queryCCWs;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ibm.ess.api.client.CCWBuffer#getNumberCCWs()
     */
    @Override
    public int getNumberCCWs() {
	return safeGuardCopyCCWs.length;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ibm.ess.api.client.CCWBuffer#getCCWCommandBuffer()
     */
    @Override
    public byte[] getCCWCommandBuffer() {
	// The slot size comes from the first CCW, and all are built with the same trim length. For
	// example, 3 CCWs of total size S give a buffer of 3*S bytes, with CCW i at offset i*S.
	int ccwTotalSize = safeGuardCopyCCWs[0].getCCWBufferTotalSize();

	int numberCCWs = safeGuardCopyCCWs.length;

	byte[] ccwBuffer = new byte[ccwTotalSize * numberCCWs];

	for (int i = 0; i < numberCCWs; i++) {
	    byte[] singleCCWBuffer = safeGuardCopyCCWs[i].getCCWCommandBuffer();

	    // Exactly ccwTotalSize bytes are copied, so a shorter single buffer makes System.arraycopy
	    // throw IndexOutOfBoundsException.
	    System.arraycopy(singleCCWBuffer, 0, ccwBuffer, i * ccwTotalSize,
		    ccwTotalSize);
	}

	return ccwBuffer;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ibm.ess.api.client.CCWBuffer#getCCWBufferActualSize()
     */
    @Override
    public int getCCWBufferActualSize() {
	// This is the size of one CCW, not of the concatenated buffer that getCCWCommandBuffer
	// returns.
	return safeGuardCopyCCWs[0].getCCWBufferActualSize();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.ess.api.client.CCWBuffer#getCCWBufferTotalSize()
     */
    @Override
    public int getCCWBufferTotalSize() {
	return safeGuardCopyCCWs[0].getCCWBufferTotalSize();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.ess.api.client.CCWBuffer#getLSSNumber()
     */
    @Override
    public int getLSSNumber() {
	// Every CCW shares sourceLogicalSubsystem, so the first one's LSS stands for all.
	return safeGuardCopyCCWs[0].getLSSNumber();
    }

    /**
     * Sets the ccw buffers.
     *
     * @param ccws the ccws
     */
    public void setCCWBuffers(SGCVolumeQueryCCW[] ccws) {
	// The array is stored as given, and getNumberCCWs and getCCWCommandBuffer follow it from then
	// on.
	this.safeGuardCopyCCWs = ccws;
    }

    /**
     * Gets the ccw buffers.
     *
     * @return the ccw buffers
     */
    public CCWBuffer[] getCCWBuffers() {
	// The internal array itself is returned, so changes made by callers reach this query.
	return safeGuardCopyCCWs;
    }

    /**
     * Builds the result data.
     *
     * @param rc the rc
     * @param data the data
     * @return the cCW return
     */
    @Override
    public CCWReturn buildResultData(int rc, byte[] data) {
	return new SGCVolumeQueryResult(rc, data);
    }

}
