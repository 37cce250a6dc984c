package com.ibm.storage.ess.ni.iou;

/**
 * Makes the escrows in which the answers of asynchronous requests are handed back.
 */
public class NIEscrowFactory {
    private NIEscrowFactory() {
    }

    /** An escrow for an answer of the given result class. */
    public static NIEscrow getRealIouEscrow(Class resultClass) {
        return new NIEscrow(resultClass);
    }
}
