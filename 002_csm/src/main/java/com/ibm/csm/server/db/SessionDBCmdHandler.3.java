/*
 * Writes status changes to rows of the REPMGR.PAIR table through overloaded methods that each
 * build one SQL UPDATE and pass it, with its bind values, to the inherited update call. Rows are
 * picked in one of two ways: by source ID, target ID and session name for a single pair, or by
 * driver, session and sequence name for every pair of a driver. Either way the match can be
 * narrowed by current state or by the hardware consistency-group flag. Boolean flags, the result
 * type and the reason code are written into the SQL text as numbers, while strings and timestamps
 * are bound as ? parameters, so the order of values in each bind array must match the order of the
 * placeholders. The row count that update returns is only logged, and the methods keep no fields
 * of their own, so they can be called in any order.
 */
package com.ibm.csm.server.db;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.RMLog;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * No method catches anything, so any CSMDBException raised while a statement runs reaches the
 * caller unchanged, and a statement that matches no row finishes quietly.
 */
public class SessionDBCmdHandler extends DBCmdHandler {

    /**
     * Update PAIR information
     *
     * @param driverName
     * @param sessionName
     * @param state
     * @param isNew
     * @param timestamp
     */
    public void updatePairInformation(String sourceID, String driverName, String sessionName, String state,
            boolean isNew, String timestamp, boolean isConsistent, boolean isShadowing, boolean isInCG,
            String sequenceName) throws CSMDBException {
        // Each boolean becomes 1 or 0 and is spliced into the SQL text rather than bound, so the
        // only placeholders are STATE1 and TIMESTAMP1 in SET and the four key columns in WHERE.
        int isNewINT = isNew ? 1 : 0;
        int isConsistentINT = isConsistent ? 1 : 0;
        int isShadowingINT = isShadowing ? 1 : 0;
        int isInCGINT = isInCG ? 1 : 0;

        StringBuffer update = new StringBuffer();
        update.append("UPDATE REPMGR.PAIR SET ");
        update.append("STATE1").append(" = ?, ");
        update.append("ISNEW").append(" = ").append(isNewINT).append(", ");
        update.append("TIMESTAMP1").append(" = ?, ");
        update.append("ISCONSISTENT").append(" = ").append(isConsistentINT).append(", ");
        update.append("ISSHADOWING").append(" = ").append(isShadowingINT).append(", ");
        update.append("ISINHWCONSISTENCYGROUP").append(" = ").append(isInCGINT);
        update.append(" WHERE ");
        update.append("SOURCEID").append(" = ? ");
        update.append(" AND ").append("DRIVERID").append(" = ? ");
        update.append(" AND ").append("SESSIONNAME").append(" = ? ");
        update.append(" AND ").append("SEQUENCENAME").append(" = ? ");

        String iStr = update.toString();
        // The update runs while the log message is being built, so it executes whatever the debug
        // level is; a count of 0 is only logged, never raised. Bind order is state, timestamp,
        // sourceID, driverName, sessionName, sequenceName.
        RMLog.log.debug(this, "updatePairInformation1", "Number of rows updated = " + this.update(iStr, new Object[] { state, timestamp, sourceID, driverName, sessionName, sequenceName }) +
                                                        "; SQL=" + iStr);
    }

    /**
     * This is a conditional write: a row changes only if its STATE1 still equals inState. For
     * example, with inState "A" and a stored state "B", nothing is written and the log shows 0
     * rows. inState is the third parameter but is bound fifth.
     */
    public void updatePairInformation(String sourceID, String driverName, String inState, String sessionName,
            String state, boolean isNew, String timestamp, boolean isConsistent, boolean isShadowing, boolean isInCG,
            String sequenceName) throws CSMDBException {
        RMLog.log.trace(this, "updatePairInformation", "only update if in state " + inState);
        int isNewINT = isNew ? 1 : 0;
        int isConsistentINT = isConsistent ? 1 : 0;
        int isShadowingINT = isShadowing ? 1 : 0;
        int isInCGINT = isInCG ? 1 : 0;

        StringBuffer update = new StringBuffer();
        update.append("UPDATE REPMGR.PAIR SET ");
        update.append("STATE1").append(" = ?, ");
        update.append("ISNEW").append(" = ").append(isNewINT).append(", ");
        update.append("TIMESTAMP1").append(" = ?, ");
        update.append("ISCONSISTENT").append(" = ").append(isConsistentINT).append(", ");
        update.append("ISSHADOWING").append(" = ").append(isShadowingINT).append(", ");
        update.append("ISINHWCONSISTENCYGROUP").append(" = ").append(isInCGINT);
        update.append(" WHERE ");
        update.append("SOURCEID").append(" = ? ");
        update.append(" AND ").append("DRIVERID").append(" = ? ");
        // This extra state condition is what makes the update conditional, and it adds a fifth
        // WHERE placeholder between DRIVERID and SESSIONNAME.
        update.append(" AND ").append("STATE1").append(" = ? ");
        update.append(" AND ").append("SESSIONNAME").append(" = ? ");
        update.append(" AND ").append("SEQUENCENAME").append(" = ? ");

        String iStr = update.toString();
        // The array follows placeholder order: two SET values, then sourceID, driverName, inState,
        // sessionName, sequenceName. Moving inState breaks the match silently instead of failing.
        RMLog.log.debug(this, "updatePairInformation1",
                "Number of rows updated = " + this.update(iStr, new Object[] { state, timestamp, sourceID, driverName, inState, sessionName, sequenceName }) +
                                                        "; SQL=" + iStr);
    }

    /**
     * Update PAIR information
     *
     * @param pair
     * @param state
     * @param timestamp
     */
    public void updatePairInformation(PairLocal pair, String state, String timestamp, boolean isConsistent,
            boolean isShadowing) throws CSMDBException {
        // Selects exactly one pair by the source ID, target ID and session name read from pair, so
        // pair must be non-null. ISNEW and the consistency-group flag are left as they are.
        int isConsistentINT = isConsistent ? 1 : 0;
        int isShadowingINT = isShadowing ? 1 : 0;

        StringBuffer update = new StringBuffer();
        update.append("UPDATE REPMGR.PAIR SET ");
        update.append("STATE1").append(" = ?, ");
        update.append("TIMESTAMP1").append(" = ?, ");
        update.append("ISCONSISTENT").append(" = ").append(isConsistentINT).append(", ");
        update.append("ISSHADOWING").append(" = ").append(isShadowingINT);
        update.append(" WHERE ");
        update.append("SOURCEID").append(" = ? ");
        update.append(" AND ").append("TARGETID").append(" = ? ");
        update.append(" AND ").append("SESSIONNAME").append(" = ? ");

        String iStr = update.toString();
        // Five values: state and timestamp for SET, then the three getters of pair for WHERE, in
        // the order the placeholders appear.
        RMLog.log.debug(this, "updatePairInformation2", "Number of rows updated = " + this.update(iStr, new Object[] { state, timestamp, pair.getSourceID(), pair.getTargetID(), pair.getSessionName() }) +
                                                        "; SQL=" + iStr);
    }

    /**
     * Also records the last command result. lastResult must be non-null, and so must its base
     * date, because getResultType, getBaseDate and getTime are called with no null check.
     */
    public void updatePairInformation(PairLocal pair, String state, boolean isNew, String timestamp,
            boolean isConsistent, boolean isShadowing, CmdResult lastResult) throws CSMDBException {
        int isConsistentINT = isConsistent ? 1 : 0;
        int isShadowingINT = isShadowing ? 1 : 0;
        int isNewINT = isNew ? 1 : 0;

        StringBuffer update = new StringBuffer();
        update.append("UPDATE REPMGR.PAIR SET ");
        update.append("STATE1").append(" = ?, ");
        update.append("TIMESTAMP1").append(" = ?, ");
        update.append("ISCONSISTENT").append(" = ").append(isConsistentINT).append(", ");
        update.append("ISSHADOWING").append(" = ").append(isShadowingINT).append(", ");
        update.append("ISNEW").append(" = ").append(isNewINT).append(", ");
        update.append("LASTRESULTMSGKEY").append(" = ?, ");
        // The result type is appended as text, so only the message key, the inserts and the time
        // of the last result take placeholders.
        update.append("LASTRESULTTYPE").append(" = ").append(lastResult.getResultType()).append(", ");
        update.append("LASTRESULTINSERTS").append(" = ? ").append(", ");
        update.append("LASTRESULTTIME").append(" = ? ");
        update.append(" WHERE ");
        update.append("SOURCEID").append(" = ? ");
        update.append(" AND ").append("TARGETID").append(" = ? ");
        update.append(" AND ").append("SESSIONNAME").append(" = ? ");

        String iStr = update.toString();
        RMLog.log.debug(this, "updatePairInformation", iStr);
        // There are eight values for eight placeholders. The base date is turned into a
        // java.sql.Timestamp from its millisecond value so that the driver binds it as a timestamp
        // column.
        this.update(iStr, new Object[] { state, timestamp, lastResult.getMsgKey(), lastResult.getInserts(),
                new Timestamp(lastResult.getBaseDate().getTime()),
                pair.getSourceID(), pair.getTargetID(), pair.getSessionName() });
    }

    /**
     * Same as the overload above, plus PENDINGSTATE, which is bound second, directly after state.
     */
    public void updatePairInformation(PairLocal pair, String state, String pendState, boolean isNew, String timestamp,
            boolean isConsistent, boolean isShadowing, CmdResult lastResult) throws CSMDBException {
        int isConsistentINT = isConsistent ? 1 : 0;
        int isShadowingINT = isShadowing ? 1 : 0;
        int isNewINT = isNew ? 1 : 0;

        StringBuffer update = new StringBuffer();
        update.append("UPDATE REPMGR.PAIR SET ");
        update.append("STATE1").append(" = ?, ");
        update.append("PENDINGSTATE").append(" = ?, ");
        update.append("TIMESTAMP1").append(" = ?, ");
        update.append("ISCONSISTENT").append(" = ").append(isConsistentINT).append(", ");
        update.append("ISSHADOWING").append(" = ").append(isShadowingINT).append(", ");
        update.append("ISNEW").append(" = ").append(isNewINT).append(", ");
        update.append("LASTRESULTMSGKEY").append(" = ?, ");
        update.append("LASTRESULTTYPE").append(" = ").append(lastResult.getResultType()).append(", ");
        update.append("LASTRESULTINSERTS").append(" = ? ").append(", ");
        update.append("LASTRESULTTIME").append(" = ? ");
        update.append(" WHERE ");
        update.append("SOURCEID").append(" = ? ");
        update.append(" AND ").append("TARGETID").append(" = ? ");
        update.append(" AND ").append("SESSIONNAME").append(" = ? ");

        String iStr = update.toString();
        RMLog.log.debug(this, "updatePairInformation", iStr);
        // This gives nine values; pendState sits between state and timestamp because its
        // placeholder does too.
        this.update(iStr, new Object[] { state, pendState, timestamp, lastResult.getMsgKey(), lastResult.getInserts(),
                new Timestamp(lastResult.getBaseDate().getTime()),
                pair.getSourceID(), pair.getTargetID(), pair.getSessionName() });
    }

    /**
     * This widest single-pair update also writes the hardware consistency-group flag, DIRECTION
     * and PENDINGREASONCODE. Unlike the other overloads it takes isShadowing before isConsistent,
     * so a positional call copied from them would swap the two flags.
     */
    public void updatePairInformation(PairLocal pair, String state,
            String pendState, boolean isNew, String timestamp,
            boolean isShadowing, boolean isConsistent,
            CmdResult lastResult, int pendingResonCode, boolean isInHWCG, boolean direction)
            throws CSMDBException {
        int isConsistentINT = isConsistent ? 1 : 0;
        int isShadowingINT = isShadowing ? 1 : 0;
        int isNewINT = isNew ? 1 : 0;
        int isInHWCGINT = isInHWCG ? 1 : 0;
        int directionINT = direction ? 1 : 0;

        StringBuffer update = new StringBuffer();
        update.append("UPDATE REPMGR.PAIR SET ");
        update.append("STATE1").append(" = ?, ");
        update.append("PENDINGSTATE").append(" = ?, ");
        update.append("TIMESTAMP1").append(" = ?, ");
        update.append("ISCONSISTENT").append(" = ").append(isConsistentINT)
                .append(", ");
        update.append("ISSHADOWING").append(" = ")
                .append(isShadowingINT).append(", ");
        update.append("ISNEW").append(" = ").append(isNewINT).append(", ");
        update.append("ISINHWCONSISTENCYGROUP").append(" = ").append(isInHWCGINT).append(", ");
        update.append("DIRECTION").append(" = ")
                .append(directionINT).append(", ");
        // pendingResonCode is appended as a plain int, so any value, including a negative one, is
        // written without a check or a placeholder.
        update.append("PENDINGREASONCODE").append(" = ").append(pendingResonCode).append(", ");
        update.append("LASTRESULTMSGKEY").append(" = ?, ");
        update.append("LASTRESULTTYPE").append(" = ")
                .append(lastResult.getResultType()).append(", ");
        update.append("LASTRESULTINSERTS").append(" = ? ").append(", ");
        update.append("LASTRESULTTIME").append(" = ? ");
        update.append(" WHERE ");
        update.append("SOURCEID").append(" = ? ");
        update.append(" AND ").append("TARGETID").append(" = ? ");
        update.append(" AND ")
                .append("SESSIONNAME")
                .append(" = ? ");

        String iStr = update.toString();

        RMLog.log.debug(this, "updatePairInformation", iStr);
        // Because the three new columns are literals, this bind array is identical to the one of
        // the pending-state overload above.
        this.update(iStr, new Object[] { state, pendState, timestamp,
                lastResult.getMsgKey(), lastResult.getInserts(),
                new Timestamp(lastResult.getBaseDate().getTime()),
                pair.getSourceID(), pair.getTargetID(),
                pair.getSessionName() });
    }

    /**
     * Updates status (state, isNew, timestamp, isConsistent, isShadowing,
     * isInHWConsistencyGroup, lastResultType, lastResultMsgKey (if != null))
     *
     * @param sessionName
     * @param driverName
     * @param state
     * @param isNew
     * @param timestamp
     * @param lastResult
     * @param sequenceName
     * @throws CSMDBException
     */
    public void updatePairInfoByDriver(String sessionName, String driverName, String state,
            boolean isNew, String timestamp,
            boolean isConsistent, boolean isShadowing,
            boolean isInCG, CmdResult lastResult,
            String sequenceName) throws CSMDBException {
        // Passes forAllInCG as true, so only rows whose ISINHWCONSISTENCYGROUP is currently 1 are
        // updated.
        this.updatePairInfoByDriver(sessionName, driverName, state, isNew, timestamp, isConsistent, isShadowing,
                isInCG, lastResult, true, sequenceName);
    }

    /**
     * Optional parts are driven by null: a null timestamp leaves TIMESTAMP1 alone, and a null
     * lastResult leaves the four last-result columns alone. params grows in step with the SQL
     * text, so values stay aligned with placeholders whichever parts are present.
     */
    public void updatePairInfoByDriver(String sessionName, String driverName, String state, boolean isNew,
            String timestamp, boolean isConsistent, boolean isShadowing,
            boolean isInCG, CmdResult lastResult, boolean forAllInCG, String sequenceName)
            throws CSMDBException {
        boolean updateLastResult = false;

        if (lastResult != null) updateLastResult = true;

        int isNewINT = isNew ? 1 : 0;
        int isConsistentINT = isConsistent ? 1 : 0;
        int isShadowingINT = isShadowing ? 1 : 0;
        int isInCGINT = isInCG ? 1 : 0;
        int isForAllInCG = forAllInCG ? 1 : 0;

        List<Object> params = new ArrayList<Object>();
        StringBuffer update = new StringBuffer();
        update.append("UPDATE REPMGR.PAIR SET ");
        update.append("STATE1").append(" = ?, ");
        params.add(state);
        update.append("ISNEW").append(" = ").append(isNewINT).append(", ");
        update.append("ISCONSISTENT").append(" = ").append(isConsistentINT).append(", ");
        update.append("ISSHADOWING").append(" = ").append(isShadowingINT).append(", ");
        // No trailing comma here, because each optional piece below starts with its own ", " and
        // the WHERE clause may follow directly.
        update.append("ISINHWCONSISTENCYGROUP").append(" = ").append(isInCGINT);
        if (timestamp != null) {
            update.append(", ").append("TIMESTAMP1").append(" = ?");
            params.add(timestamp);
        }
        if (updateLastResult) {
            // Reached only when lastResult is non-null, but its base date is still dereferenced
            // without a check.
            update.append(", ").append("LASTRESULTTYPE").append(" = ").append(lastResult.getResultType()).append(", ");
            update.append("LASTRESULTMSGKEY").append(" = ?, ");
            update.append("LASTRESULTINSERTS").append(" = ? ").append(", ");
            update.append("LASTRESULTTIME").append(" = ? ");
            params.add(lastResult.getMsgKey());
            params.add(lastResult.getInserts());
            params.add(new Timestamp(lastResult.getBaseDate().getTime()));
        }
        update.append(" WHERE ");
        update.append("DRIVERID").append(" = ? ");
        update.append(" AND ").append("SESSIONNAME").append(" = ? ");
        update.append(" AND ").append("SEQUENCENAME").append(" = ? ");
        // forAllInCG filters on the stored flag while SET writes isInCG. With forAllInCG true and
        // isInCG false, matched rows go from 1 to 0, so a repeat call finds no row.
        update.append(" AND ").append("ISINHWCONSISTENCYGROUP").append(" = ").append(isForAllInCG);
        // The WHERE values are added last because all SET placeholders, optional ones included,
        // come before them in the text.
        params.add(driverName);
        params.add(sessionName);
        params.add(sequenceName);

        String iStr = update.toString();
        int numUpdated = 0;

        // toArray keeps insertion order, so the bind order is exactly the order of the add calls
        // above.
        numUpdated = this.update(iStr, params.toArray());

        RMLog.log.debug(this, "updatePairInfoByDriver", "number of rows updated = " + numUpdated + "; SQL=" + iStr);
    }

    /**
     * This variant writes DIRECTION in place of the consistency flags and never touches TIMESTAMP1
     * or ISCONSISTENT. It matches every pair of the driver, session and sequence, whatever their
     * consistency-group flag.
     */
    public void updatePairInfoByDriver(String sessionName, String driverName, String state, boolean isNew,
            boolean isShadowing, CmdResult lastResult, boolean direction,
            String sequenceName) throws CSMDBException {
        boolean updateLastResult = false;

        if (lastResult != null) updateLastResult = true;

        int isNewINT = isNew ? 1 : 0;
        int isShadowingINT = isShadowing ? 1 : 0;
        int directionINT = direction ? 1 : 0;

        StringBuffer update = new StringBuffer();
        update.append("UPDATE REPMGR.PAIR SET ");
        update.append("STATE1").append(" = ?, ");
        update.append("ISNEW").append(" = ").append(isNewINT).append(", ");
        update.append("ISSHADOWING").append(" = ").append(isShadowingINT).append(", ");
        // No comma after DIRECTION, because the optional last-result block starts with its own ",
        // ".
        update.append("DIRECTION").append(" = ").append(directionINT);
        if (updateLastResult) {
            update.append(", ").append("LASTRESULTTYPE").append(" = ").append(lastResult.getResultType()).append(", ");
            update.append("LASTRESULTMSGKEY").append(" = ?, ");
            update.append("LASTRESULTINSERTS").append(" = ? ").append(", ");
            update.append("LASTRESULTTIME").append(" = ? ");
        }
        update.append(" WHERE ");
        update.append("DRIVERID").append(" = ? ");
        update.append(" AND ").append("SESSIONNAME").append(" = ? ");
        update.append(" AND ").append("SEQUENCENAME").append(" = ? ");

        String iStr = update.toString();
        int numUpdated = 0;

        // The same null test chooses both the SQL text and the array, giving seven values with a
        // result and four without; if the two drifted apart the placeholder count would no longer
        // match.
        if (updateLastResult) numUpdated = this.update(iStr, new Object[] { state, lastResult.getMsgKey(), lastResult.getInserts(),
                new Timestamp(lastResult.getBaseDate().getTime()), driverName, sessionName, sequenceName });
        else numUpdated = this.update(iStr, new Object[] { state, driverName, sessionName, sequenceName });

        RMLog.log.debug(this, "updatePairInfoByDriver", "number of rows updated = " + numUpdated + "; SQL=" + iStr);
    }

    /**
     * Like the list-based overload above but with no consistency-group filter, and timestamp comes
     * before isNew in the parameter list. Here the optional TIMESTAMP1 is placed right after
     * STATE1, and a null cr skips all last-result columns.
     */
    public void updatePairInfoByDriver(String sessionName, String driverName, String state,
            String timestamp,
            boolean isNew, boolean isConsistent,
            boolean isShadowing,
            boolean isInCG, CmdResult cr, String sequenceName) throws CSMDBException {
        int isConsistentINT = isConsistent ? 1 : 0;
        int isShadowingINT = isShadowing ? 1 : 0;
        int isInCGINT = isInCG ? 1 : 0;
        int isNewINT = isNew ? 1 : 0;

        List<Object> params = new ArrayList<Object>();
        StringBuffer update = new StringBuffer();

        update.append("UPDATE REPMGR.PAIR SET ");
        update.append("STATE1").append(" = ?, ");
        params.add(state);
        if (timestamp != null) {
            // The trailing comma is needed here because ISNEW always follows, whether or not a
            // timestamp was given.
            update.append("TIMESTAMP1").append(" = ?, ");
            params.add(timestamp);
        }
        update.append("ISNEW").append(" = ").append(isNewINT).append(", ");
        update.append("ISCONSISTENT").append(" = ").append(isConsistentINT).append(", ");
        update.append("ISSHADOWING").append(" = ").append(isShadowingINT).append(", ");
        update.append("ISINHWCONSISTENCYGROUP").append(" = ").append(isInCGINT);
        // The last-result columns come in a different order here, inserts, key, time, then the
        // literal type, and the params below are added in that same order.
        if (cr != null) {
            update.append(", ").append("LASTRESULTINSERTS").append(" = ?, ");
            update.append("LASTRESULTMSGKEY").append(" = ?, ");
            update.append("LASTRESULTTIME").append(" = ?, ");
            // The type comes last so that no comma is left hanging before WHERE.
            update.append("LASTRESULTTYPE").append(" = ").append(cr.getResultType());
            Timestamp sqlTimestamp = new Timestamp(cr.getBaseDate().getTime());
            params.add(cr.getInserts());
            params.add(cr.getMsgKey());
            params.add(sqlTimestamp);
        }
        update.append(" WHERE ");
        update.append("DRIVERID").append(" = ? ");
        update.append(" AND ").append("SESSIONNAME").append(" = ? ");
        update.append(" AND ").append("SEQUENCENAME").append(" = ? ");
        // WHERE values follow every SET value, so when both timestamp and cr are present the array
        // holds seven entries.
        params.add(driverName);
        params.add(sessionName);
        params.add(sequenceName);

        String iStr = update.toString();
        int numUpdated = 0;

        numUpdated = this.update(iStr, params.toArray());

        RMLog.log.debug(this, "updatePairInfoByDriver", "Number of rows updated = " + numUpdated + "; SQL=" + iStr);
    }

    /**
     * Updates state and isInHWConsistencyGroup for all pairs with the given sessionName, driver and sequence
     * that are currently in a hardware consistency group.
     *
     * @param sessionName
     * @param driverName
     * @param state
     * @param isInCG
     * @param sequenceName
     * @throws CSMDBException
     */
    public void updatePairInfoByDriver(String sessionName, String driverName, String state, boolean isInCG,
            String sequenceName) throws CSMDBException {
        // With isInCG false, every matched row is taken out of the group, and a second call then
        // finds no row. With true, the flag is rewritten to the value it already has.
        int isInCGINT = isInCG ? 1 : 0;
        StringBuffer update = new StringBuffer();
        update.append("UPDATE REPMGR.PAIR SET ");
        update.append("STATE1").append(" = ?, ");
        update.append("ISINHWCONSISTENCYGROUP").append(" = ").append(isInCGINT).append(" ");
        update.append(" WHERE ");
        update.append("DRIVERID").append(" = ? ");
        update.append(" AND ").append("SESSIONNAME").append(" = ? ");
        update.append(" AND ").append("SEQUENCENAME").append(" = ? ");
        // This filter is fixed at 1 and does not depend on isInCG.
        update.append(" AND ").append("ISINHWCONSISTENCYGROUP").append(" = 1");

        String iStr = update.toString();
        int numUpdated = 0;
        // Four bind values: state for SET, then driverName, sessionName, sequenceName for WHERE.
        numUpdated = this.update(iStr, new Object[] { state, driverName, sessionName, sequenceName });
        RMLog.log.debug(this, "updatePairInfoByDriver", "Number of rows updated = " + numUpdated + "; SQL=" + iStr);
    }

    /**
     * Updates state, isShadowing and, if lastResult != null, the last result columns for all PAIR entries
     * with the given sessionName, driverName, sequenceName and isInHWConsistencyGroup status.
     *
     * @param sessionName
     * @param driverName
     * @param state
     * @param lastResult
     * @param sequenceName
     * @param isShadowing
     * @param forAllInCG
     * @throws CSMDBException
     */
    public void updatePairInfoByDriver(String sessionName, String driverName, String state, CmdResult lastResult,
            String sequenceName, boolean isShadowing, boolean forAllInCG)
            throws CSMDBException {
        // Unlike the other group-filtered overload, this one never writes ISNEW, ISCONSISTENT,
        // TIMESTAMP1 or the group flag itself. forAllInCG only filters, so false selects just the
        // rows whose flag is 0.
        int forAllInCGINT = forAllInCG ? 1 : 0;
        int isShadowingINT = isShadowing ? 1 : 0;
        boolean updateLastResult = false;

        if (lastResult != null) updateLastResult = true;

        StringBuffer update = new StringBuffer();

        update.append("UPDATE REPMGR.PAIR SET ");
        update.append("STATE1").append(" = ?, ");
        update.append("ISSHADOWING").append(" = ").append(isShadowingINT);
        if (updateLastResult) {
            update.append(", ").append("LASTRESULTTYPE").append(" = ").append(lastResult.getResultType()).append(", ");
            update.append("LASTRESULTMSGKEY").append(" = ?, ");
            update.append("LASTRESULTINSERTS").append(" = ? ").append(", ");
            update.append("LASTRESULTTIME").append(" = ? ");
        }
        update.append(" WHERE ");
        update.append("DRIVERID").append(" = ? ");
        update.append(" AND ").append("SESSIONNAME").append(" = ? ");
        update.append(" AND ").append("SEQUENCENAME").append(" = ? ");
        update.append(" AND ").append("ISINHWCONSISTENCYGROUP").append(" = ").append(forAllInCGINT);

        String iStr = update.toString();
        int numUpdated = 0;

        // As in the direction variant, the null test on lastResult chooses both the optional SQL
        // block and the seven- or four-value array, so the two must change together.
        if (updateLastResult) numUpdated = this.update(iStr, new Object[] { state, lastResult.getMsgKey(), lastResult.getInserts(),
                new Timestamp(lastResult.getBaseDate().getTime()), driverName, sessionName, sequenceName });
        else numUpdated = this.update(iStr, new Object[] { state, driverName, sessionName, sequenceName });

        // The count is logged with the SQL text, which is the only trace when a filter matches
        // nothing.
        RMLog.log.debug(this, "updatePairInfoByDriver", "Number of rows updated = " + numUpdated + "; SQL=" + iStr);
    }
}
