package com.ibm.ess.api.query;

/**
 * Holds only option codes, which callers put in the int[] options given to the query CCWs, where
 * hasOption tests them. Codes 0x00 to 0x07 run in sequence, and FC_QUERY_FLEX_RELATIONSHIP_LENGTH
 * stands apart at 0x42, so new codes must not reuse either range.
 */
public class ReadSubSystemOptions {
    /** specifies a Count-Key-Data (CKD) address. */
    public static final int READ_SUBSYSTEM_CKD_VOLUME_ADDRESSED = 0x00;
    /** specifies a Fixed Block Architecture (FBA) volume address. */
    public static final int READ_SUBSYSTEM_FIXED_BLOCK_VOLUME_ADDRESSED = 0x01;
    /**
     * specifies that you are querying a 2105 for the PPRC volume that is
     * suspended for a remote connection.
     */
    public static final int READ_SUBSYTEM_REMOTE_PPRC_VOL_SPECIFIED = 0x02;
 
    /**
     * Specified for cascading PPRC. In a response to a standard PPRC query this
     * option will reasult in returning cascade specific data that is not always
     * returned. This is also the response to a FlashCopy query option 1.
     */
    public static final int READ_SUBSYTEM_REPORT_CASCADING_PRIMARY_VOLUME_INFO = 0x03;
    /**
     * enables you to reset the consistency group flags on a specified volume.
     * You must specify a CKD volume address for this function.
     */
    public static final int READ_SUBSYSTEM_RESET_RESTART_XD = 0x04;
    /**
     * specifies that the data for all volumes in this Logical Subsystem (LSS)
     * was copied from the primary to the secondary LSS. For ESS Model 800, this
     * option allows the query to return all the volume information for a
     * physical device (box level query).
     */
    public static final int LSS_OR_BOX_INFORMATION = 0x05;

    /**
     * Specifies that a Long Content Volume length should be reported. If set to
     * zero the normal volume lengths will be reported.
     */
    public static final int READ_SUBSYSTEM_REPORT_LARGE_VOL = 0x06;

    /** Limits the data returned by a PPRC query. */
    public static final int PPRC_QUERY_DATA_LIMITED = 0x07;
    
    /** Requests the flexible relationship entry size in a FlashCopy query. */
    public static final int FC_QUERY_FLEX_RELATIONSHIP_LENGTH = 0x42;
    

}
