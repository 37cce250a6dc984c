package com.ibm.csm.common.hw.results.ess;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The recovery point objective of a Global Mirror session over the last 24 hours, one data point
 * per query of the master. A break point marks a query that gave no usable answer, so the graph
 * shows a gap there.
 */
public class RPOHistory implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final long FIFTEEN_MINUTES = 15L * 60L * 1000L;

    private static final long ONE_DAY = 24L * 60L * 60L * 1000L;

    private final List<DataPoint> points = new ArrayList<DataPoint>();

    private long nextPointID;

    /**
     * Adds the RPO (in milliseconds) found at the given time (in milliseconds since the epoch),
     * with the consistency group interval the session had then.
     */
    public synchronized void addDataPoint(long time, long rpo, long intervalTime) {
        add(new DataPoint(nextPointID++, time, rpo, intervalTime, false));
    }

    /** Adds a gap at the given time; several gaps in a row count as one. */
    public synchronized void addBreakPoint(long time) {
        if (points.isEmpty() || !points.get(points.size() - 1).isBreakPoint()) {
            add(new DataPoint(nextPointID++, time, 0L, 0L, true));
        }
    }

    private void add(DataPoint point) {
        points.add(point);
        while (!points.isEmpty() && points.get(0).getTime() < point.getTime() - ONE_DAY) {
            points.remove(0);
        }
    }

    /** The points of the last 24 hours, oldest first. */
    public synchronized DataPoint[] getAllDataPoints() {
        return points.toArray(new DataPoint[points.size()]);
    }

    /** The points of the 15 minutes before the latest point, oldest first. */
    public synchronized DataPoint[] last15DataPoints() {
        if (points.isEmpty()) {
            return new DataPoint[0];
        }
        long from = points.get(points.size() - 1).getTime() - FIFTEEN_MINUTES;
        List<DataPoint> last = new ArrayList<DataPoint>();
        for (DataPoint point : points) {
            if (point.getTime() >= from) {
                last.add(point);
            }
        }
        return last.toArray(new DataPoint[last.size()]);
    }

    /** The RPO at one time, or a gap. */
    public static class DataPoint implements Serializable {

        private static final long serialVersionUID = 1L;

        private final long pointID;

        private final long time;

        private final long rpo;

        private final long intervalTime;

        private final boolean breakPoint;

        DataPoint(long pointID, long time, long rpo, long intervalTime, boolean breakPoint) {
            this.pointID = pointID;
            this.time = time;
            this.rpo = rpo;
            this.intervalTime = intervalTime;
            this.breakPoint = breakPoint;
        }

        public long getPointID() {
            return pointID;
        }

        public long getTime() {
            return time;
        }

        public long getRPO() {
            return rpo;
        }

        /** The consistency group interval of the session at this point. */
        public long getIntervalTime() {
            return intervalTime;
        }

        public boolean isBreakPoint() {
            return breakPoint;
        }
    }
}
