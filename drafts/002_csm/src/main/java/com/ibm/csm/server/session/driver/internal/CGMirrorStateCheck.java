package com.ibm.csm.server.session.driver.internal;

import java.util.Collection;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.XIVRemoteCopyDriver;

/**
 * The state check of the pairs in a driver's consistency group against the mirror of the group on
 * the primary and on the secondary system; a freeze freezes the driver.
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
        getDriver().freeze(ContinuousCmdOption.getCmdFlagsWithNoOptions(), RMUtil.getFormattedDate());
    }
}
