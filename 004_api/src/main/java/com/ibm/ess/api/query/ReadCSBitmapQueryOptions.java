package com.ibm.ess.api.query;

/**
 * Codes 3 and 4 are not defined, so getValue() only ever yields the listed values.
 */
public enum ReadCSBitmapQueryOptions {
    
    /*A bit per track indicating that the primary track is not to be sent back to the secondary*/
    BITMAP_TYPE_XRC(1),
    /*A bit per track in the primary cluster. The bit indicates that the track is out of sync with the secondary.*/
    BITMAP_TYPE_PPRC_OOS(2),
    /*A bit per track in the primary cluster. The bit indicates that the track needs to be sent to the secondary.*/
    BITMAP_TYPE_CHANGE_RECORDING_N(5),
    /*A bit per track in the secondary cluster. The bit indicates that the track needs to be sent to the secondary.*/
    BITMAP_TYPE_CHANGE_RECORDING_N_1(6),
    /*A bit per track in the FlashCopy target lun. The bit represents that (the track has not been copied from the source lun) and (the track is not the virtual region).*/
    BITMAP_TYPE_FLASHCOPY_TARGET(7),
    /*A bit per track in the primary cluster. The bit indicates that the track is not being mirrored to any secondary.*/
    BITMAP_TYPE_MULTI_TARGET_OOS(8),
    BITMAP_TYPE_SPACE_RELEASE(9),
    /*A bit per track in the specified volume. The bit represents that the track has been written to by an I/O since the volume was defined in the active configuration.*/
    BITMAP_TYPE_WRITE_MONITOR(0x0A);
    
    byte value;
    
    ReadCSBitmapQueryOptions(int value) {
    	// The code is narrowed to a byte; every constant lies between 1 and 0x0A, so none loses
    	// bits.
    	this.value = (byte) value;
    }
    
    public byte getValue() {
	return this.value;
    }

}
