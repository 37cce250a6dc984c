/*
 * Holds an XIV box's date, time, time zone and daylight saving flag as plain strings, along with
 * the CommandResult message. Instances are built through the nested builder. successful() starts
 * from message key IWNH1000I with no inserts, and failed() starts from a caller's key and inserts.
 * The chained setters then fill the fields.
 */
package com.ibm.csm.common.hw.results.xiv;

import com.ibm.csm.common.hw.results.CommandResult;

/**
 * The date, time, time zone and daylight saving time of an XIV box, built with a builder.
 */
public class XIVQueryTimeResult extends CommandResult {

    private static final long serialVersionUID = 1L;

    private String date;

    private String time;

    private String timeZone;

    private String dst;

    public XIVQueryTimeResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    /** Builds a successful result with the box's time, or a failed one with its message. */
    public static class XIVQueryTimeResultBuilder {

        /**
         * The builder writes straight into this one instance, and build() returns that same
         * object, so a setter called after build() still changes the result already handed out.
         */
        private final XIVQueryTimeResult result;

        private XIVQueryTimeResultBuilder(XIVQueryTimeResult result) {
            this.result = result;
        }

        /**
         * A failed result built without calling the setters leaves all four fields null.
         */
        public static XIVQueryTimeResultBuilder successful() {
            return new XIVQueryTimeResultBuilder(new XIVQueryTimeResult("IWNH1000I", new String[0]));
        }

        public static XIVQueryTimeResultBuilder failed(String msgKey, String[] inserts) {
            return new XIVQueryTimeResultBuilder(new XIVQueryTimeResult(msgKey, inserts));
        }

        public XIVQueryTimeResultBuilder date(String date) {
            result.date = date;
            return this;
        }

        public XIVQueryTimeResultBuilder time(String time) {
            result.time = time;
            return this;
        }

        public XIVQueryTimeResultBuilder timezone(String timeZone) {
            result.timeZone = timeZone;
            return this;
        }

        public XIVQueryTimeResultBuilder dst(String dst) {
            result.dst = dst;
            return this;
        }

        public XIVQueryTimeResult build() {
            return result;
        }
    }

    @Override
    public String toString() {
        // Fields that were never set print as the word null, for example "... null null null DST
        // null" for a failed result.
        return super.toString() + " " + date + " " + time + " " + timeZone + " DST " + dst;
    }
}
