package com.ibm.csm.common.iface.hw.ess;

/**
 * Marks the hardware clients that drive the asynchronous PPRC (Global Mirror) functions of an ESS
 * family box.
 */
public interface IAsyncPPRC {
}
