package com.ibm.csm.server.session.driver.internal;

import java.util.Collections;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.xiv.XIVContinuousRelationship;
import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.XIVRemoteCopyDriver;

/**
 * The state check of one pair against the mirror of its volume: the primary mirror as the
 * relationship queried from the primary system holds it, the secondary one queried from the
 * secondary system; a freeze freezes the driver.
 */
public class VolumeMirrorStateCheck extends MirrorStateCheck {

    private final XIVContinuousRelationship relationship;

    private final PairExtended pair;

    public VolumeMirrorStateCheck(XIVRemoteCopyDriver driver, XIVContinuousRelationship relationship, PairExtended pair) {
        super(driver, Collections.singletonList(pair));
        this.relationship = relationship;
        this.pair = pair;
    }

    @Override
    public XIVMirror getMirror() throws ControlException {
        return relationship == null ? null : relationship.getMirror();
    }

    @Override
    public XIVMirror getSecondaryMirror() throws ControlException {
        return getDriver().getSecondaryMirrorStatus(pair);
    }

    @Override
    public void doFreeze() {
        getDriver().freeze(ContinuousCmdOption.getCmdFlagsWithNoOptions(), RMUtil.getFormattedDate());
    }
}
