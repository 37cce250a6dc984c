package com.ibm.csm.common.progress;

/**
 * The data exposure of an SVC Global Mirror role pair with change volumes.
 */
public class SVCDataExposure extends DataExposure {
	private static final long serialVersionUID = 1L;

	private boolean freezeTimeFound;

	/**
	 * @param queryTimeInterval seconds between queries
	 * @param exposureTime the exposure in milliseconds (the cluster's time less the consistency
	 *        group's freeze time), negative when unknown
	 */
	public SVCDataExposure(int queryTimeInterval, long exposureTime) {
		super(queryTimeInterval, exposureTime < 0 ? exposureTime : java.util.concurrent.TimeUnit.MILLISECONDS.toSeconds(exposureTime));
	}

	public String getExposureTimeAsString() {
		return exposureTimeAsString();
	}

	public long getExposureTimeInMillis() {
		return exposureTime(java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** Whether the freeze time of the last consistency group was found. */
	public boolean isFreezeTimeFound() {
		return freezeTimeFound;
	}

	public void setFreezeTimeFound(boolean freezeTimeFound) {
		this.freezeTimeFound = freezeTimeFound;
	}
}
