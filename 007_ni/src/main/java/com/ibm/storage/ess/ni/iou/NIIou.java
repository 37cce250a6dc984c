package com.ibm.storage.ess.ni.iou;

/**
 * A promise of a result that is not there yet: redeem waits for the result and gives it.
 */
public interface NIIou {
    Object redeem() throws InterruptedException;
}
