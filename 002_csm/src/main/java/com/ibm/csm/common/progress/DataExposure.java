package com.ibm.csm.common.progress;

import com.ibm.csm.common.hw.results.ess.QueryAsyncMasterStatusResultDetailed;

import java.util.concurrent.TimeUnit;

/**
 * The data exposure (recovery point) of a Global Mirror role pair: how far the consistent copy
 * lags behind, with the master's consistency group counts.
 */
public class DataExposure extends Progress {
	private static final long serialVersionUID = 1L;

	private final long exposureSeconds;
	private final int queryTimeInterval;
	private int sessionId;
	private String masterLSS;
	private int requestedExposureTime;
	private int numberOfSuccessfulConsistencyGroups;
	private int numberOfUnsuccessfulConsistencyGroups;

	/** From the query of a DS8000 Global Mirror master. */
	public DataExposure(QueryAsyncMasterStatusResultDetailed masterStatus) {
		this(masterStatus.getQueryTimeIntervalSecs(), TimeUnit.MILLISECONDS.toSeconds(masterStatus.getCurrentRPO()));
		this.sessionId = masterStatus.getSessionNumber();
		this.masterLSS = String.format("%02X", masterStatus.getMasterLss());
		this.requestedExposureTime = masterStatus.getConsistencyGroupIntervalTime();
		this.numberOfSuccessfulConsistencyGroups = masterStatus.getNumberOfSuccessfulCGs();
		this.numberOfUnsuccessfulConsistencyGroups = masterStatus.getNumberOfUnsuccessfulCGs();
	}

	/**
	 * @param queryTimeInterval seconds between queries of the master
	 * @param exposureSeconds the exposure in seconds, negative when unknown
	 */
	protected DataExposure(int queryTimeInterval, long exposureSeconds) {
		this.queryTimeInterval = queryTimeInterval;
		this.exposureSeconds = exposureSeconds;
	}

	/** Data exposure has no percentage. */
	@Override
	public int getPercentComplete() {
		return NOT_APPLICABLE;
	}

	/** The exposure in the unit given (negative when unknown). */
	public long exposureTime(TimeUnit unit) {
		return exposureSeconds < 0 ? -1 : unit.convert(exposureSeconds, TimeUnit.SECONDS);
	}

	/** The exposure as "H:MM:SS", or "-1" when unknown. */
	public String exposureTimeAsString() {
		if (exposureSeconds < 0) {
			return "-1";
		}
		return String.format("%d:%02d:%02d", exposureSeconds / 3600, (exposureSeconds / 60) % 60, exposureSeconds % 60);
	}

	public int getQueryTimeInterval() {
		return queryTimeInterval;
	}

	public int getSessionId() {
		return sessionId;
	}

	public String getMasterLSS() {
		return masterLSS;
	}

	/** The consistency group interval asked for, in seconds. */
	public int getRequestedExposureTime() {
		return requestedExposureTime;
	}

	public int getNumberOfSuccessfulConsistencyGroups() {
		return numberOfSuccessfulConsistencyGroups;
	}

	public int getNumberOfUnsuccessfulConsistencyGroups() {
		return numberOfUnsuccessfulConsistencyGroups;
	}
}
