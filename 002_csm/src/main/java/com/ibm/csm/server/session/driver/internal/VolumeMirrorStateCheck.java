package com.ibm.csm.server.session.driver.internal;

import com.ibm.csm.common.hw.base.xiv.XIVContinuousRelationship;
import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.XIVRemoteCopyDriver;

import java.util.Collections;

/**
 * The state check of one pair of an XIV driver that is not in the consistency group: the mirror
 * of its volume (from the queried relationship; none if the relationship is gone) against the
 * mirror of the volume on the secondary.
 */
public class VolumeMirrorStateCheck extends MirrorStateCheck {

	private final XIVContinuousRelationship relationship;

	private final PairExtended pair;

	public VolumeMirrorStateCheck(XIVRemoteCopyDriver driver, XIVContinuousRelationship relationship, PairExtended pair) {
		super(driver, Collections.singleton(pair));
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
		CGMirrorStateCheck.freeze(this, getDriver());
	}
}
