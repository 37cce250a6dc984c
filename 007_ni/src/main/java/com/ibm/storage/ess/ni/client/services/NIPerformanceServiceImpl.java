/*
 * Implements the performance-query service for a storage model that supports none of its
 * operations: every query, report and sample method ignores its arguments and ends by throwing
 * NIUnsupportedException with one shared message. No method calls the communication client and no
 * result object is ever built, so callers only ever see the exception, never a null or empty
 * result. The class holds no fields, so calls need no particular order and one instance behaves
 * the same however often, or from however many threads, it is used.
 */
package com.ibm.storage.ess.ni.client.services;

import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.results.performance.NIExtentPoolPerformanceResult;
import com.ibm.storage.ess.ni.application.results.performance.NILinkDiagnosticParameterSetResult;
import com.ibm.storage.ess.ni.application.results.performance.NIPoolSamplesResult;
import com.ibm.storage.ess.ni.application.results.performance.NIPortPerformanceResult;
import com.ibm.storage.ess.ni.application.results.performance.NIPortSamplesResult;
import com.ibm.storage.ess.ni.application.results.performance.NIRankPerformanceResult;
import com.ibm.storage.ess.ni.application.results.performance.NIRankSamplesResult;
import com.ibm.storage.ess.ni.application.results.performance.NISledRunnerClassReportResult;
import com.ibm.storage.ess.ni.application.results.performance.NISledRunnerResourceReportResult;
import com.ibm.storage.ess.ni.application.results.performance.NISystemSamplesResult;
import com.ibm.storage.ess.ni.application.results.performance.NIVolumePerformanceForSampleResult;
import com.ibm.storage.ess.ni.application.results.performance.NIVolumePerformanceResult;
import com.ibm.storage.ess.ni.communication.client.NICommunicationClient;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NIIOPortID;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NIPerformanceGroupID;
import com.ibm.storage.ess.ni.identifiers.NIRankID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.services.NIPerformanceService;

import java.util.Calendar;

/**
 * Satisfies the NIPerformanceService contract, so code written against the interface can be handed
 * this implementation and learn about missing support through the checked NIUnsupportedException
 * rather than through type checks.
 */
public class NIPerformanceServiceImpl implements NIPerformanceService {

	/**
	 * Nothing is read from niClient, so passing null does not fail here, and no later method
	 * touches it either.
	 */
	public NIPerformanceServiceImpl(NICommunicationClient niClient) {
	}

	/* (non-Javadoc)
	 * @see com.ibm.storage.ess.ni.services.NIPerformanceService#queryLogicalVolumePerformance(com.ibm.storage.ess.ni.identifiers.NIVolumeID[])
	 */
	@Override
	public NIVolumePerformanceResult[] queryLogicalVolumePerformance(NIVolumeID[] volumeIDs) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

		// The throw comes before volumeIDs is looked at, so a null array, an empty array or one
		// holding duplicate IDs all end the same way; none of the other declared exceptions can
		// come out of this body.
		throw new NIUnsupportedException("Unsupported for this ESS Model.");
	}

	/* (non-Javadoc)
	 * @see com.ibm.storage.ess.ni.services.NIPerformanceService#queryLogicalVolumePerformance(com.ibm.storage.ess.ni.identifiers.NILSSID)
	 */
	@Override
	public NIVolumePerformanceResult[] queryLogicalVolumePerformance(NILSSID lssID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

		// Any lssID, including null, leads straight to the exception; no per-volume lookup happens
		// for the volumes in that LSS.
		throw new NIUnsupportedException("Unsupported for this ESS Model.");
	}

	/* (non-Javadoc)
	 * @see com.ibm.storage.ess.ni.services.NIPerformanceService#queryLogicalVolumePerformanceForSamples(com.ibm.storage.ess.ni.identifiers.NIESSID)
	 */
	@Override
	public NIVolumePerformanceForSampleResult[] queryLogicalVolumePerformanceForSamples(
			NIESSID essID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

		// No request is sent for essID, so even when the server is unreachable a caller gets
		// NIUnsupportedException rather than NIUnavailableServerException.
		throw new NIUnsupportedException("Unsupported for this ESS Model.");
	}

	/* (non-Javadoc)
	 * @see com.ibm.storage.ess.ni.services.NIPerformanceService#queryIOPortPerformance(com.ibm.storage.ess.ni.identifiers.NIIOPortID[])
	 */
	@Override
	public NIPortPerformanceResult[] queryIOPortPerformance(NIIOPortID[] ioPorts) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

		// The length of ioPorts makes no difference: zero ports and ten ports give the same
		// exception, and no partial result array is returned for the ports that were asked about.
		throw new NIUnsupportedException("Unsupported for this ESS Model.");
	}

	/* (non-Javadoc)
	 * @see com.ibm.storage.ess.ni.services.NIPerformanceService#queryIOPortPerformance(com.ibm.storage.ess.ni.identifiers.NIESSID)
	 */
	@Override
	public NIPortPerformanceResult[] queryIOPortPerformance(NIESSID ioPort) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

		// This overload ends exactly like the array overload above it, so a caller choosing
		// between the two cannot change the outcome on this model.
		throw new NIUnsupportedException("Unsupported for this ESS Model.");
	}

	/* (non-Javadoc)
	 * @see com.ibm.storage.ess.ni.services.NIPerformanceService#queryRankPerformance(com.ibm.storage.ess.ni.identifiers.NIRankID[])
	 */
	@Override
	public NIRankPerformanceResult[] queryRankPerformance(NIRankID[] rankIDs) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

		// rankIDs is not checked for null or length; an empty request raises the same exception as
		// a full one.
		throw new NIUnsupportedException("Unsupported for this ESS Model.");
	}

	/* (non-Javadoc)
	 * @see com.ibm.storage.ess.ni.services.NIPerformanceService#queryRankPerformance(com.ibm.storage.ess.ni.identifiers.NIESSID)
	 */
	@Override
	public NIRankPerformanceResult[] queryRankPerformance(NIESSID ioPort) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException{

		// Like the other NIESSID overloads, this one never consults the identifier, so every
		// system ID produces the same result.
		throw new NIUnsupportedException("Unsupported for this ESS Model.");
	}

	/* (non-Javadoc)
	 * @see com.ibm.storage.ess.ni.services.NIPerformanceService#queryExtentPoolPerformance(com.ibm.storage.ess.ni.identifiers.NIExtentPoolID[])
	 */
	@Override
	public NIExtentPoolPerformanceResult[] queryExtentPoolPerformance(NIExtentPoolID[] extentPoolIDs) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

		// No extent pool in extentPoolIDs is resolved, so an unknown pool ID does not produce a
		// different error from a known one.
		throw new NIUnsupportedException("Unsupported for this ESS Model.");
	}

	/* (non-Javadoc)
	 * @see com.ibm.storage.ess.ni.services.NIPerformanceService#queryExtentPoolPerformance(com.ibm.storage.ess.ni.identifiers.NIESSID)
	 */
	@Override
	public NIExtentPoolPerformanceResult[] queryExtentPoolPerformance(NIESSID ioPort) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

		// The whole-system pool query shares the message used by every other method, so callers
		// cannot tell from the exception text alone which query was refused.
		throw new NIUnsupportedException("Unsupported for this ESS Model.");
	}

	/* (non-Javadoc)
	 * @see com.ibm.storage.ess.ni.services.NIPerformanceService#getSledRunnerClassReports(com.ibm.storage.ess.ni.identifiers.NIResourceID, com.ibm.storage.ess.ni.identifiers.NIPerformanceGroupID, int, int, int, int)
	 */
	@Override
	public NISledRunnerClassReportResult[] getSledRunnerClassReports(
			NIResourceID resourceID, NIPerformanceGroupID performanceGroupID, int limit,
			int fcbPenalty, int priBitMap, int altBitMap) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

		// limit, fcbPenalty, priBitMap and altBitMap are not range-checked; a negative limit such
		// as -1 reaches this throw just as a limit of 10 would.
		throw new NIUnsupportedException("Unsupported for this ESS Model.");
	}

	/* (non-Javadoc)
	 * @see com.ibm.storage.ess.ni.services.NIPerformanceService#getSledRunnerResourceReports(com.ibm.storage.ess.ni.identifiers.NIResourceID, com.ibm.storage.ess.ni.identifiers.NIPerformanceGroupID, int, int, int, int)
	 */
	@Override
	public NISledRunnerResourceReportResult[] getSledRunnerResourceReports(NIResourceID resourceID, NIPerformanceGroupID performanceGroupID, int limit, int sourceRank, int targetRank, int mode) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

		// sourceRank, targetRank and mode are likewise ignored, so even source and target ranks
		// that are equal do not cause an argument error before the exception.
		throw new NIUnsupportedException("Unsupported for this ESS Model.");
	}

	/* (non-Javadoc)
	 * @see com.ibm.storage.ess.ni.services.NIPerformanceService#getSystemPerformanceSamples(com.ibm.storage.ess.ni.identifiers.NIESSID, java.util.Calendar, java.util.Calendar)
	 */
	@Override
	public NISystemSamplesResult getSystemPerformanceSamples(NIESSID essID,
			Calendar startTime, Calendar endTime) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

		// The time window is not validated: an endTime earlier than startTime, or null calendars,
		// still end in NIUnsupportedException rather than an argument error.
		throw new NIUnsupportedException("Unsupported for this ESS Model.");
	}

	/* (non-Javadoc)
	 * @see com.ibm.storage.ess.ni.services.NIPerformanceService#getPoolPerformanceSamples(com.ibm.storage.ess.ni.identifiers.NIExtentPoolID[], java.util.Calendar, java.util.Calendar)
	 */
	@Override
	public NIPoolSamplesResult[] getPoolPerformanceSamples(
			NIExtentPoolID[] poolID, Calendar startTime, Calendar endTime) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

		// Neither the pool array nor the window is examined, so a request for three pools over an
		// hour fails the same way as an empty request.
		throw new NIUnsupportedException("Unsupported for this ESS Model.");
	}

	/* (non-Javadoc)
	 * @see com.ibm.storage.ess.ni.services.NIPerformanceService#getIOPortPerformanceSamples(com.ibm.storage.ess.ni.identifiers.NIIOPortID[], java.util.Calendar, java.util.Calendar)
	 */
	@Override
	public NIPortSamplesResult[] getIOPortPerformanceSamples(NIIOPortID[] ioPortID, Calendar startTime, Calendar endTime) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

		// Per-port samples follow the same rule; a caller cannot obtain some ports' samples and an
		// exception for the rest.
		throw new NIUnsupportedException("Unsupported for this ESS Model.");
	}

	/* (non-Javadoc)
	 * @see com.ibm.storage.ess.ni.services.NIPerformanceService#getRankPerformanceSamples(com.ibm.storage.ess.ni.identifiers.NIResourceID[], java.util.Calendar, java.util.Calendar)
	 */
	@Override
	public NIRankSamplesResult[] getRankPerformanceSamples(
			NIResourceID[] resourceID, Calendar startTime, Calendar endTime) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

		// resourceID entries are not resolved, so an ID that names no rank causes no earlier or
		// different failure.
		throw new NIUnsupportedException("Unsupported for this ESS Model.");
	}

	/* (non-Javadoc)
	 * @see com.ibm.storage.ess.ni.services.NIPerformanceService#getPoolWorkLoadCategorySamples(com.ibm.storage.ess.ni.identifiers.NIExtentPoolID, java.util.Calendar, java.util.Calendar)
	 */
	@Override
	public NIConfigQueryResult getPoolWorkLoadCategorySamples(
			NIExtentPoolID poolID, Calendar startTime, Calendar endTime) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

		// The declared return type is a general NIConfigQueryResult, but no instance of it is
		// created on any path through this body.
		throw new NIUnsupportedException("Unsupported for this ESS Model.");
	}

	/* (non-Javadoc)
	 * @see com.ibm.storage.ess.ni.services.NIPerformanceService#getPoolMigrationSamples(com.ibm.storage.ess.ni.identifiers.NIExtentPoolID, java.util.Calendar, java.util.Calendar)
	 */
	@Override
	public NIConfigQueryResult getPoolMigrationSamples(NIExtentPoolID poolID,
			Calendar startTime, Calendar endTime) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

		// Migration samples for poolID are not fetched; a null poolID and a valid one give the
		// same exception.
		throw new NIUnsupportedException("Unsupported for this ESS Model.");
	}

	/* (non-Javadoc)
	 * @see com.ibm.storage.ess.ni.services.NIPerformanceService#getVolumeTierCapacitySamples(com.ibm.storage.ess.ni.identifiers.NIVolumeID[], java.util.Calendar, java.util.Calendar)
	 */
	@Override
	public NIConfigQueryResult getVolumeTierCapacitySamples(
			NIVolumeID[] volumeID, Calendar startTime, Calendar endTime) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

		// The volumeID array and window are ignored, so its size and contents do not change the
		// exception that is thrown.
		throw new NIUnsupportedException("Unsupported for this ESS Model.");
	}

	/* (non-Javadoc)
	 * @see com.ibm.storage.ess.ni.services.NIPerformanceService#queryLinkDiagnosticParameters(com.ibm.storage.ess.ni.identifiers.NIESSID)
	 */
	@Override
	public NILinkDiagnosticParameterSetResult[] queryLinkDiagnosticParameters(
			NIESSID essID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

		// Link diagnostics for the whole system are refused before any port is enumerated, so an
		// empty system and a populated one behave alike.
		throw new NIUnsupportedException("Unsupported for this ESS Model.");
	}

	/* (non-Javadoc)
	 * @see com.ibm.storage.ess.ni.services.NIPerformanceService#queryLinkDiagnosticParameters(com.ibm.storage.ess.ni.identifiers.NIIOPortID[])
	 */
	@Override
	public NILinkDiagnosticParameterSetResult[] queryLinkDiagnosticParameters(
			NIIOPortID[] checkedPorts) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

		// checkedPorts is neither read nor altered, so the caller's array comes back unchanged
		// when the exception propagates.
		throw new NIUnsupportedException("Unsupported for this ESS Model.");
	}

	/**
	 * getPoolMigrationTime has no reference comment above it, but it follows the same pattern:
	 * poolID is ignored and the call ends in NIUnsupportedException.
	 */
	@Override
	public NIConfigQueryResult getPoolMigrationTime(NIExtentPoolID poolID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

		throw new NIUnsupportedException("Unsupported for this ESS Model.");
	}
}
