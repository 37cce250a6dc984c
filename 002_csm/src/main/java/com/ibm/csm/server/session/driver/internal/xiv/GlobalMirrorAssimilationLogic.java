package com.ibm.csm.server.session.driver.internal.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVContinuousRelationship;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.XIVGMDriver;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Date;

/**
 * Assimilation for relationships whose copy type is 2. The only extra check aligns the hardware
 * schedule with the primary schedule name.
 */
public class GlobalMirrorAssimilationLogic extends AbstractAssimilationLogic
{
	final String primaryScheduleName;
	final String secondaryScheduleName;
	final int rpo;
	final XIVGMDriver driver;

	public GlobalMirrorAssimilationLogic(XIVGMDriver driver)
	{
		super(driver);
		// The primary name is the name on the primary
		XIVGMDriver.ScheduleHelper scheduleHelper = driver.new ScheduleHelper();
		primaryScheduleName = scheduleHelper.getPrimaryName();
		secondaryScheduleName = scheduleHelper.getSecondaryName();
		// Schedule names and RPO are read once here, so a later change to the session copy rules
		// is not seen by this instance.
		StateMgr sm = StateMgr.getStateMgr(driver.getSessionName());
		rpo = driver.getRPO(sm.getCopyRules());
		this.driver = driver;
	}

	@Override
	protected int getCopyType()
	{
		return 2;
	}

	/**
	 * Perform additional checks, some of which may change the schedule of the
	 * relationship on hardware.
	 */
	@Override
	protected CommandResult performAdditionalChecks(PairExtended pair,
			XIVContinuousRelationship detailedPair, Date assim_ts)
			throws ControlException
	{
		final String METHOD = "performAdditionalChecks";

		// Change the schedule if they dont match because this is a primary
		// schedule. We already guaranteed
		// this relation is not in reverse direction.
		if (!primaryScheduleName.equals(detailedPair.getScheduleName()))
		{
			Log.debug(this, METHOD, "Changing relationship schedule");
			// Passes the current schedule name and RPO along with the configured rpo. On failure
			// the pair gets the hardware error message, and the failed result makes the base class
			// skip the pair.
			CommandResult cmd = this.driver.changeVolumeSchedule(pair,
					detailedPair.getScheduleName(), detailedPair.getRPO(), rpo);
			if (!cmd.isSuccessful())
			{
				PairCollections.setHardwareErrorMessageOnPair(pair,
						cmd.getStringReturnCode(),assim_ts);
				return cmd;
			}
		
		}

		return new CommandResult();

	}
}
