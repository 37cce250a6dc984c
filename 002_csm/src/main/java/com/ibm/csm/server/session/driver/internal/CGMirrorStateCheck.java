package com.ibm.csm.server.session.driver.internal;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.XIVRemoteCopyDriver;

import java.util.Collection;
import java.util.Date;

/**
 * The state check of the pairs in the consistency group of an XIV driver: the mirror of the
 * primary group against the mirror of the secondary group. A freeze suspends the driver's mirror.
 */
public class CGMirrorStateCheck extends MirrorStateCheck {

	public CGMirrorStateCheck(XIVRemoteCopyDriver driver, Collection<PairExtended> pairs) {
		super(driver, pairs);
	}

	@Override
	public XIVMirror getMirror() throws ControlException {
		return getDriver().getPrimaryCGMirrorStatus();
	}

	@Override
	public XIVMirror getSecondaryMirror() throws ControlException {
		return getDriver().getSecondaryCGMirrorStatus();
	}

	@Override
	public void doFreeze() {
		freeze(this, getDriver());
	}

	/** Freezes the driver, so the secondary stays consistent; failures are logged. */
	static void freeze(Object caller, XIVRemoteCopyDriver driver) {
		CmdResult[] results = driver.freeze(new CmdFlags(), RMUtil.getFormattedDate(new Date()));
		for (CmdResult result : results) {
			if (result.isError()) {
				Log.error(caller, "doFreeze", "Freeze of " + driver.getDriverName() + " failed: " + result);
			}
		}
	}
}
