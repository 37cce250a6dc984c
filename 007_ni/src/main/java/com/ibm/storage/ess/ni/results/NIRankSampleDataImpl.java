package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.results.performance.NIRankPerformanceResult;
import com.ibm.storage.ess.ni.application.results.performance.NIRankSampleData;
import com.ibm.storage.ess.ni.identifiers.NIMArrayID;
import com.ibm.storage.ess.ni.identifiers.NIRankID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.performance.NIPerformanceDatabaseManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * the implementation class of NIRankSampleData.
 *
 */
public class NIRankSampleDataImpl extends NISampleDataImpl implements NIRankSampleData {
    /**
     * the serialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * the logger.
     */
    private static Logger logger = NILoggerFactory.getLogger(NIPerformanceDatabaseManager.class);
    /**
     * The rank number.
     */
    private int rankNumber;

    /**
     * The marray number.
     */
    private int marrayNumber;

    /**
     * The counter: Bytes read
     */
    private long bytesRead;

    /**
     * The counter: Bytes written
     */
    private long bytesWritten;

    /**
     * The counter: Read operations
     */
    private long readOperations;

    /**
     * The counter: Write operations
     */
    private long writeOperations;

    /**
     * The counter: Read response time
     */
    private long readResponseTime;

    /**
     * The counter: Write response time
     */
    private long writeResponseTime;

    /**
     * The counter: Utilization percentage
     */
    private long utilizationPercentage;

    /**
     * Constructs a NIRankSampleDataImpl object with Back-end Sample Data for
     * Rank.
     * 
     * @param rankID
     *            the specific rank being monitored.
     * @param marrayID
     *            the MArray that contains the rank being monitored.
     * @param time
     *            the time that is associated with the sampling data set.
     * @param duration
     *            the length of time that this sample represents.
     */
    public NIRankSampleDataImpl(NIRankID rankID, NIMArrayID marrayID,
            long time, int duration) {
        // Only the rank and MArray numbers are kept, not the ID objects, and both IDs must be
        // non-null. All counters stay zero until updateWithRankPerformanceData fills them.
        super(time, duration);
        this.rankNumber = rankID.getRankNumber();
        this.marrayNumber = marrayID.getMArrayNumber();
        this.bytesRead = 0;
        this.bytesWritten = 0;
        this.readOperations = 0;
        this.writeOperations = 0;
        this.readResponseTime = 0;
        this.writeResponseTime =0;
        this.utilizationPercentage =0;
    }

    /**
     * Constructs a NIRankSampleDataImpl object with Back-end Sample Data for
     * Rank.
     * 
     * @param rankID
     *            the specific rank being monitored.
     * @param marrayID
     *            the MArray that contains the rank being monitored.
     * @param time
     *            the time that is associated with the sampling data set.
     * @param duration
     *            the length of time that this sample represents.
     */
    public NIRankSampleDataImpl(NIRankID rankID, NIMArrayID marrayID,
            long time, int duration, long bytesRead, long bytesWritten, long readOperations,
            long writeOperations, long readResponseTime, long writeResponseTime,
            long utilizationPercentage) {
        // Unlike updateWithRankPerformanceData, this stores the given counters without any limit
        // check.
        super(time, duration);
        this.rankNumber = rankID.getRankNumber();
        this.marrayNumber = marrayID.getMArrayNumber();
        this.bytesRead = bytesRead;
        this.bytesWritten = bytesWritten;
        this.readOperations = readOperations;
        this.writeOperations = writeOperations;
        this.readResponseTime = readResponseTime;
        this.writeResponseTime = writeResponseTime;
        this.utilizationPercentage = utilizationPercentage;
    }


    /**
     * Updates this sample with the counter deltas between two rank
     * performance results.
     */
    public void updateWithRankPerformanceData(
            NIRankPerformanceResult current, NIRankPerformanceResult previous) {

        // update counters
        long bytesRead = computeDelta(current.getBytesRead(), previous
                .getBytesRead());
        // These locals shadow the counter fields. Nothing reaches the object until the limit check
        // below passes, except utilizationPercentage.
        long bytesWritten = computeDelta(current.getBytesWritten(), previous
                .getBytesWritten());
        long readOperations = computeDelta(current.getReadOperations(), previous
                .getReadOperations());
        long writeOperations = computeDelta(current.getWriteOperations(),
                previous.getWriteOperations());
        long readResponseTime = computeDelta(current.getRankReadResponseTime(),
                previous.getRankReadResponseTime());
        long writeResponseTime = computeDelta(current
                .getRankWriteResponseTime(), previous
                .getRankWriteResponseTime());
        // loadingTime feeds only the utilization and is not part of the limit check.
        long loadingTime = computeDelta(current.getRankLoadingTime(), previous
                .getRankLoadingTime());

        // compute utiliazation percentage
        long diffTimeInMillis = computeDelta(current.getTime().getTimeInMillis(), previous.getTime()
                .getTimeInMillis());
        // Integer division drops the fraction, so a gap under 1000 ms counts as 0 seconds and
        // yields 0 % utilization. This also keeps the divisor below from being zero.
        long diffTimeInSeconds = diffTimeInMillis / 1000;
        // Example: a loadingTime of 80000 over 10 s gives 80000 / 80 = 1000, then 1000 * 100 /
        // 2000 = 50. For non-negative input the result rises toward 100 but stays below it, and
        // each division truncates.
        if (diffTimeInSeconds > 0){
            /**
             * Utilization = loading_time / (number-of-seconds * 8)
             */
            long utilizationTemp = loadingTime/(diffTimeInSeconds*8);
            /**
             * Utilization percentage = utilization * 100 / ( utilization + 1000 )
             */
            utilizationPercentage = utilizationTemp * 100 /(utilizationTemp + 1000);
        } else {
            // This field is written directly rather than through a local, so it changes even when
            // the limit check rejects the counters.
            utilizationPercentage=0;
        }
        /**
         * if any counter value is negative or the maximum value, the previous counters are kept and the values are logged.
         */
        if (checkLimits(bytesRead)||checkLimits(bytesWritten)||checkLimits(readOperations)||checkLimits(writeOperations)
                ||checkLimits(readResponseTime)||checkLimits(writeResponseTime))
        {
            // Logged at debug level. this.toString() here shows the counters kept from before
            // together with the new utilization.
            logger.debug_general("Negative or maximum counter value found in NIRankSampleData: "
                    +this.toString()
                    +"\n"
                    +"Current NIRankPerformanceResult: "
                    +current.toString()
                    +"\n"
                    +"Previous NIRankPerformanceResult: "
                    +previous.toString());
        } else {
            /** normal case */
            this.bytesRead =bytesRead;
            this.bytesWritten =bytesWritten;
            this.readOperations =readOperations;
            this.writeOperations =writeOperations;
            this.readResponseTime = readResponseTime;
            this.writeResponseTime = writeResponseTime;
        }
    }

    /**
     * 
     * @return a string with all rank data.
     */
    @Override
    public String toString() {
        
        // waiting 1 nanosecond
        try {
            Thread.sleep(0, 1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // SimpleDateFormat keeps mutable state, so a new one is built on each call rather than
        // shared. A single "S" prints milliseconds unpadded, so 5 ms shows as ":5", not ":005".
        SimpleDateFormat dateformat = new SimpleDateFormat(
                "yyyy/MM/dd HH:mm:ss:S");
        StringBuffer sb = new StringBuffer("NIRankSampleDataImpl: [");
        sb.append("R"+rankNumber+", "); 
        sb.append("M" + marrayNumber + ", ");
        // Date reads the sample time as epoch milliseconds.
        sb.append(dateformat.format(new Date(this.getTime())) + ", ");
        sb.append("Interval = " + this.getSampleInterval() + ", ");
        sb.append("BytesRead = " + bytesRead + ", ");
        sb.append("BytesWritten = " + bytesWritten + ", ");
        sb.append("ReadOperations = " + readOperations + ", ");
        sb.append("WriteOperations = " + writeOperations + ", ");
        sb.append("ReadResponseTime = " + readResponseTime + ", ");
        sb.append("WriteResponseTime = " + writeResponseTime + ", ");
        sb.append("UtilizationPercentage = " + utilizationPercentage + "] ");
        return sb.toString();
    }

    /**
     * Prints the same fields in the same order as toString, but without labels and without
     * utilizationPercentage.
     */
    public String toSimpleString() {
        // waiting 1 nanosecond
        try {
            Thread.sleep(0, 1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        SimpleDateFormat dateformat = new SimpleDateFormat(
                "yyyy/MM/dd HH:mm:ss:S");
        StringBuffer sb = new StringBuffer("NIRankSampleDataImpl: [");
        sb.append("R"+rankNumber+", ");
        sb.append("M" + marrayNumber + ", ");
        sb.append(dateformat.format(new Date(this.getTime())) + ", ");
        sb.append(this.getSampleInterval() + ", ");
        sb.append(bytesRead + ", ");
        sb.append(bytesWritten + ", ");
        sb.append(readOperations + ", ");
        sb.append(writeOperations + ", ");
        sb.append(readResponseTime + ", ");
        sb.append(writeResponseTime + "] ");
        return sb.toString();
    }
    
    /**
     * 
     * @see com.ibm.storage.ess.ni.application.results.performance.NIRankSampleData#getRankNumber()
     */
    @Override
    public int getRankNumber() {
        return rankNumber;
    }

    /**
     * 
     * @see com.ibm.storage.ess.ni.application.results.performance.NIRankSampleData#getMArrayNumber()
     */
    @Override
    public int getMArrayNumber() {
        return marrayNumber;
    }

    /**
     * 
     * @see com.ibm.storage.ess.ni.application.results.performance.NIRankSampleData#getBytesRead()
     */
    @Override
    public long getBytesRead() {
        return bytesRead;
    }

    /**
     * 
     * @see com.ibm.storage.ess.ni.application.results.performance.NIRankSampleData#getBytesWritten()
     */
    @Override
    public long getBytesWritten() {
        return bytesWritten;
    }

    /**
     * 
     * @see com.ibm.storage.ess.ni.application.results.performance.NIRankSampleData#getReadOperations()
     */
    @Override
    public long getReadOperations() {
        return readOperations;
    }

    /**
     * 
     * @see com.ibm.storage.ess.ni.application.results.performance.NIRankSampleData#getWriteOperations()
     */
    @Override
    public long getWriteOperations() {
        return writeOperations;
    }

    /**
     * 
     * @see com.ibm.storage.ess.ni.application.results.performance.NIRankSampleData#getReadResponseTime()
     */
    @Override
    public long getReadResponseTime() {
        return readResponseTime;
    }

    /**
     * 
     * @see com.ibm.storage.ess.ni.application.results.performance.NIRankSampleData#getWriteResponseTime()
     */
    @Override
    public long getWriteResponseTime() {
        return writeResponseTime;
    }

    /**
     * 
     * @see com.ibm.storage.ess.ni.application.results.performance.NIRankSampleData#getUtilizationPercentage()
     */
    @Override
    public long getUtilizationPercentage() {
        return utilizationPercentage;
    }


}
