/*
 * Declares the queries that read performance data from a storage system. The query methods select
 * by volume, LSS, I/O port, rank, extent pool or a whole storage image. The sample methods also
 * take a Calendar start and end time. Every method declares the same four checked exceptions. Most
 * return arrays of result types from the performance results package, and four return a generic
 * NIConfigQueryResult instead.
 */
package com.ibm.storage.ess.ni.services;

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

import java.util.Calendar;

/**
 * Performance data of the storage system: current counters and stored samples.
 */
public interface NIPerformanceService {
    /**
     * Two overloads, one taking explicit volume IDs and one taking a single LSS, both returning an
     * NIVolumePerformanceResult array.
     */
    NIVolumePerformanceResult[] queryLogicalVolumePerformance(NIVolumeID[] volumeIDs) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIVolumePerformanceResult[] queryLogicalVolumePerformance(NILSSID lssID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Scoped by storage image, and returns NIVolumePerformanceForSampleResult, a different type
     * from the other volume queries.
     */
    NIVolumePerformanceForSampleResult[] queryLogicalVolumePerformanceForSamples(NIESSID essID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIPortPerformanceResult[] queryIOPortPerformance(NIIOPortID[] ioPorts) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * The parameter here is named ioPort but its type is NIESSID, as in the rank and extent pool
     * overloads below. An I/O port selection goes through the NIIOPortID[] overload instead.
     */
    NIPortPerformanceResult[] queryIOPortPerformance(NIESSID ioPort) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIRankPerformanceResult[] queryRankPerformance(NIRankID[] rankIDs) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIRankPerformanceResult[] queryRankPerformance(NIESSID ioPort) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIExtentPoolPerformanceResult[] queryExtentPoolPerformance(NIExtentPoolID[] extentPoolIDs) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIExtentPoolPerformanceResult[] queryExtentPoolPerformance(NIESSID ioPort) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * The four trailing ints are positional and have no distinct types, so a call with them in the
     * wrong order still compiles. The same holds for the four trailing ints of
     * getSledRunnerResourceReports.
     */
    NISledRunnerClassReportResult[] getSledRunnerClassReports(NIResourceID resourceID, NIPerformanceGroupID performanceGroupID, int limit, int fcbPenalty, int priBitMap, int altBitMap) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NISledRunnerResourceReportResult[] getSledRunnerResourceReports(NIResourceID resourceID, NIPerformanceGroupID performanceGroupID, int limit, int sourceRank, int targetRank, int mode) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Returns one NISystemSamplesResult, while the pool, port and rank sample methods return
     * arrays. startTime and endTime are both Calendar, so the compiler does not check their order.
     */
    NISystemSamplesResult getSystemPerformanceSamples(NIESSID essID, Calendar startTime, Calendar endTime) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIPoolSamplesResult[] getPoolPerformanceSamples(NIExtentPoolID[] poolID, Calendar startTime, Calendar endTime) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIPortSamplesResult[] getIOPortPerformanceSamples(NIIOPortID[] ioPortID, Calendar startTime, Calendar endTime) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Takes NIResourceID values, not the NIRankID values that queryRankPerformance takes.
     */
    NIRankSamplesResult[] getRankPerformanceSamples(NIResourceID[] resourceID, Calendar startTime, Calendar endTime) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * These three sample methods return a generic NIConfigQueryResult. The two pool methods take a
     * single pool ID, and the tier capacity method takes a volume ID array.
     */
    NIConfigQueryResult getPoolWorkLoadCategorySamples(NIExtentPoolID poolID, Calendar startTime, Calendar endTime) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getPoolMigrationSamples(NIExtentPoolID poolID, Calendar startTime, Calendar endTime) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getVolumeTierCapacitySamples(NIVolumeID[] volumeID, Calendar startTime, Calendar endTime) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Scoped either by whole image or by an explicit array of port IDs.
     */
    NILinkDiagnosticParameterSetResult[] queryLinkDiagnosticParameters(NIESSID essID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NILinkDiagnosticParameterSetResult[] queryLinkDiagnosticParameters(NIIOPortID[] checkedPorts) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Takes a single pool ID and no time range, unlike the pool sample methods above.
     */
    NIConfigQueryResult getPoolMigrationTime(NIExtentPoolID poolID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
}
