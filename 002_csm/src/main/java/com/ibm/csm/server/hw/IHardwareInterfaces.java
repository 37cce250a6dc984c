package com.ibm.csm.server.hw;

import com.ibm.csm.common.hw.results.GenericPathStateResult;

/**
 * The hardware interfaces every hardware client offers.
 */
public interface IHardwareInterfaces {

	public GenericPathStateResult queryAllGenericPaths();
}
