package com.ibm.csm.server.hw.svc;

import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverIdentifier;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.SVCMMDriver;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;

/**
 * Waits, on each scheduled run, until the auxiliary change volumes of an SVC Global Mirror
 * driver's pairs that are not in the consistency group yet are stopped (or idle); then has the
 * driver add a pair to the group, and ends. It also ends when no such pair is left or the driver
 * is gone.
 */
public class SVCAddChangeVolumePoller implements Work {

	private static final String SCHEDULER = "CSMSEC";

	private final DriverIdentifier driverIdentifier;

	public SVCAddChangeVolumePoller(String driverName, String sessionName, String sequenceName) {
		this.driverIdentifier = new DriverIdentifier(sessionName, sequenceName, driverName);
	}

	public void work() {
		final String METHOD = "work";
		Log.entry(this, METHOD, driverIdentifier.getDriverName());
		SVCMMDriver driver = null;
		try {
			driver = (SVCMMDriver) driverIdentifier.getDriverControl();
			if (driver != null && !Repository.pair.findPairsByDriverByInCG(driverIdentifier.getDriverName(),
					driverIdentifier.getSessionName(), driverIdentifier.getSequenceName(), false).isEmpty()) {
				if (!driver.isAuxCVStoppedState(true)) {
					Log.exit(this, METHOD, "change volumes not stopped yet");
					return;
				}
				driver.addChangeVolumePollerComplete();
			}
		} catch (RuntimeException e) {
			Log.exception(this, METHOD, e);
		}
		SchedulerService.getScheduler(SCHEDULER).cancel(this);
		if (driver != null) {
			driver.clearSVCAddChangeVolumePoller();
		}
		Log.exit(this, METHOD);
	}
}
