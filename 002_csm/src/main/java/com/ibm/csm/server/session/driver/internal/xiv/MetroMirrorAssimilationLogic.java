/*
 * Feeds the synchronous-mirror settings into the shared assimilation steps of its parent class. It
 * reports copy type 1 to them and adds no check of its own.
 */
package com.ibm.csm.server.session.driver.internal.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVContinuousRelationship;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.server.session.driver.XIVMMDriver;
import com.ibm.csm.server.session.driver.internal.PairExtended;

import java.util.Date;

/**
 * Assimilation for synchronous mirrors (copy type 1): a forward synchronous mirror needs no
 * further check.
 */
public class MetroMirrorAssimilationLogic extends AbstractAssimilationLogic {

	public MetroMirrorAssimilationLogic(XIVMMDriver driver) {
		super(driver);
	}

	@Override
	protected int getCopyType() {
		return 1;
	}

	@Override
	protected CommandResult performAdditionalChecks(PairExtended pair, XIVContinuousRelationship detailedPair, Date assim_ts) {
		// The pair, relationship and timestamp are not read. A fresh CommandResult with no message
		// is returned for every pair.
		return new CommandResult();
	}
}
