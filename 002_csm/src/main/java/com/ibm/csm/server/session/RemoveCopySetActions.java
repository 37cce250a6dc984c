package com.ibm.csm.server.session;

import java.util.Collection;

import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.results.CmdResult;

/**
 * What a swap engine must do around the removal of copy sets from the hardware: the HyperSwap
 * actions to run before and after, and the results it reports to the user.
 */
public interface RemoveCopySetActions {

    Collection<HyperswapAction> getPreHardwareRemovalActions();

    Collection<HyperswapAction> getPostHardwareRemovalActions();

    Collection<CmdResult> getReportedResults();
}
