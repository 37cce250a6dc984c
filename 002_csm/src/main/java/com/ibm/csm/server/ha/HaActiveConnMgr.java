/*
 * Runs the active server's end of the HA link: it answers the standby's sync-state messages,
 * tracks which tables are being copied, and queues table rows and update commands for sending. The
 * inherited connection manager calls the get*Msg hooks and the process* handlers, and
 * HaActiveSyncManager drives the per-table calls. A table must be passed to haSyncTableStart
 * before sendSyncDbCmd will queue its rows, and haSyncTableComplete then moves it to the finished
 * set. Both table sets are guarded by the lock on syncPndTableNames, so calls from the sync thread
 * and the message thread never see them half-updated. If a queue is full, the server either closes
 * the connection or fails the sync.
 */
package com.ibm.csm.server.ha;

import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.server.ha.db.DbSyncMsg;
import com.ibm.csm.server.ha.db.HaDCUpdated;
import com.ibm.csm.server.ha.db.HaDb;
import com.ibm.csm.server.ha.host.HaHostCertificate;
import com.ibm.csm.server.ha.host.HaHostConnection;
import com.ibm.csm.server.ha.hw.HaHwMapping;
import com.ibm.csm.server.ha.msg.HaMessage;
import com.ibm.csm.server.ha.msg.HaSyncFailureMsg;
import com.ibm.csm.server.log.RMLog;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

final class HaActiveConnMgr extends HaConnectionMgr {

    // An internal list used to keep track of tables that are pending sync.
    private final Set<String>   syncPndTableNames       = new HashSet<String>();

    // An internal list used to keep track of tables that have sync'ed.
    private final Set<String>   syncedTableNames        = new HashSet<String>();

    public HaActiveConnMgr(HaManager haMgr, HaServerMgr serverMgr, Socket conn, ObjectInputStream ois, ObjectOutputStream oos, HAServerInfo altServerInfo,
                           HaActiveSyncManager syncMgr) {
        super(haMgr, serverMgr, conn, ois, oos, altServerInfo, syncMgr);
    }

    protected final HaMessage getStartupMsg() {
        // Tells the standby that the active has started.
        return new HaMessage(HaMessage.MESSAGE_ACTIVE_READY_FOR_SYNC);
    }

    protected final HaMessage getSyncReadyMsg() {
        // The active sends no sync-ready message.
        return null;
    }

    protected final HaMessage getSyncCompleteMsg() {
        // Tells the standby that synchronization is complete.
        return new HaMessage(HaMessage.MESSAGE_ACTIVE_SYNC_COMPLETE);
    }

    protected final HaMessage getSyncFailureMsg() {
        // Tells the standby that synchronization failed.
        return new HaMessage(HaMessage.MESSAGE_ACTIVE_SYNC_FAILURE);
    }

    /**
     * The active only sends DB commands, so one coming from the standby is logged as an error and
     * dropped; like the other rejected-command handlers below, it still returns true.
     */
    protected final boolean processDbCmd(HaDb dbCmd) {
        RMLog.log.error(this, "processDbCmd(HaDb)", new StringBuffer("The active local server received a DB command from the standby (").append(altServerInfo)
                .append("): ").append(dbCmd.toString()).toString());
        return true;
    }

    /**
     * Marks a table as pending sync. It returns false, changing nothing, if the table is already
     * pending or already synced. Nothing in this class clears the sets, so on this connection each
     * table can be started only once.
     */
    public final boolean haSyncTableStart(String tableName) {
        // This one lock also guards syncedTableNames, so the check across both sets and the add
        // happen as one step.
        synchronized (syncPndTableNames) {
            if (syncPndTableNames.contains(tableName) || syncedTableNames.contains(tableName)) {
                RMLog.log.warning(this, "haSyncTableStart(String)", new StringBuffer("The active local server has already started or completed the given table ")
                        .append(tableName).append(": pnd=").append(syncPndTableNames.contains(tableName)).append(": done=").append(syncedTableNames.contains(tableName))
                        .toString());
                return false;
            }
            else {
                syncPndTableNames.add(tableName);
                return true;
            }
        }
    }

    /**
     * Moves a table from pending to synced. It returns false if the table was never started or was
     * already completed. For example, start("T") then complete("T") gives true, and a second
     * complete("T") gives false.
     */
    public final boolean haSyncTableComplete(String tableName) {
        synchronized (syncPndTableNames) {
            if (!syncPndTableNames.contains(tableName) || syncedTableNames.contains(tableName)) {
                RMLog.log.warning(this, "haSyncTableComplete(String)", new StringBuffer(
                        "The active local server has already completed or hasn't started the given table ").append(tableName).append(": pnd=")
                        .append(syncPndTableNames.contains(tableName)).append(": done=").append(syncedTableNames.contains(tableName)).toString());
                return false;
            }
            else {
                syncPndTableNames.remove(tableName);
                syncedTableNames.add(tableName);
                return true;
            }
        }
    }

    /**
     * The active does not accept hardware mapping, host, DC setting or certificate commands from
     * the standby; each is logged as an error and ignored.
     */
    protected final boolean processHaHwCmd(HaHwMapping hwMappingCmd) {
        RMLog.log.error(this, "processHaHwCmd(HaHwMapping)", new StringBuffer("HA HWL command is invalid for an ACTIVE server: ").append(hwMappingCmd.toString()).toString());
        return true;
    }

    protected final boolean processHaHostCmd(HaHostConnection hostConnectionCmd) {
        RMLog.log.error(this, "processHaHostCmd(hostConnectionCmd)", new StringBuffer("HA Host Connection command is invalid for an ACTIVE server: ").append(
                hostConnectionCmd.toString()).toString());
        return true;
    }

    protected final boolean processHaDCSettingCmd(HaDCUpdated haDCSetting) {
        RMLog.log.error(this, "processHaDCSettingCmd(haDCSetting)", new StringBuffer("HA DCSetting command is invalid for an ACTIVE server: ").append(haDCSetting.toString()).toString());
        return true;
    }

    protected final boolean processHaHostCertCmd(HaHostCertificate hostCertificateCmd) {
        RMLog.log.error(this, "processHaHostCertCmd(hostCertificateCmd)", "HA Host Certificate command is invalid for an ACTIVE server. ");
        return true;
    }

    /**
     * Queues an update for the standby. If the queue is full, the link is torn down instead of
     * silently dropping the update, so the standby cannot miss a change and stay connected.
     */
    public final boolean sendUpdateCmd(HaObject updateCmd) {
        if (!sendQueuedUpdateCmd(updateCmd)) {
            RMLog.log.error(this, "sendUpdateCmd(DbUpdateMsg)", new StringBuffer("HA active message QUEUE is FULL for ").append(altServerInfo).toString());
            closeConnection(new HaMessage(HaMessage.MESSAGE_HA_ACTIVE_QUEUE_FULL, 16));
            // The log message is keyed by the standby's host name, so the operator can tell which
            // peer lost its connection.
            RMLog.log.message(this, "sendUpdateCmd(DbUpdateMsg)", "IWNR3090E", new String[] {
                altServerInfo.getServerHostName()
            });
            return false;
        }

        return true;
    }

    /**
     * Queues a batch of table rows only while that table is pending. Rows for a table that was not
     * started, or has already completed, are dropped with a debug log and false.
     */
    protected final boolean sendSyncDbCmd(DbSyncMsg syncDbCmd) {
        boolean pending;
        // Only the membership check runs under the lock; the send runs outside it, so a full queue
        // does not block haSyncTableStart or haSyncTableComplete.
        synchronized (syncPndTableNames) {
            pending = syncPndTableNames.contains(syncDbCmd.getTableName());
        }
        if (pending) {
            if (!sendQueuedSyncDbCmd(syncDbCmd)) {
                RMLog.log.error(this, "sendSyncDbCmd(DbSyncMsg)", new StringBuffer("HA active message QUEUE is FULL for ").append(altServerInfo).toString());
                // A full queue during initial sync fails the whole sync rather than the
                // connection, using the same true-flagged failure form that the sync manager uses
                // for failures raised on this side.
                goSyncFailure(new HaSyncFailureMsg(true, 16));
                return false;
            }
        }
        else {
            RMLog.log.debug(this, "sendSyncDbCmd(DbSyncMsg)", new StringBuffer("HA active sync update command can't be added because the table ").append(
                    syncDbCmd.getTableName()).append(" is not in sync pending for ").append(altServerInfo).toString());
            return false;
        }
        return true;
    }

    protected final boolean processSpecificHaMsg(HaMessage msg) {
        // The handled state changes return true. The database-failure group and any message not
        // listed fall through and return false.
        switch (msg.getMessage()) {
        case HaMessage.MESSAGE_STANDBY_SYNC_PENDING: {
            RMLog.log.info(this, "processSpecificHaMsg(HaMessage)", new StringBuffer("HA standby is now SYNC PENDING (").append(altServerInfo).append("): ").append(
                    msg.toString()).toString());
            goSyncPending();
            return true;
        }

        case HaMessage.MESSAGE_STANDBY_READY_FOR_SYNC: {
            RMLog.log.info(this, "processSpecificHaMsg(HaMessage)", new StringBuffer("HA standby is now ready for synchronization (").append(altServerInfo)
                    .append("): ").append(msg.toString()).toString());

            // Only start synchronization if it has not completed yet.
            if (isSyncComplete() != true) {
                getSyncMgr().startSynchronization();
            }
            return true;
        }

        case HaMessage.MESSAGE_STANDBY_SYNC_COMPLETE: {
            RMLog.log.info(this, "processSpecificHaMsg(HaMessage)", new StringBuffer("HA standby is now SYNCHRONIZED (").append(altServerInfo).append("): ").append(
                    msg.toString()).toString());

            // The local state is updated before the standby is told it is synchronized, so the
            // state already matches the message when the standby acts on it.
            goSynchronized();
            sendMessage(new HaMessage(HaMessage.MESSAGE_ACTIVE_SYNCHRONIZED));
            return true;
        }

        case HaMessage.MESSAGE_STANDBY_SYNC_FAILURE:
        case HaMessage.MESSAGE_SYNC_FAILURE: {
            RMLog.log.error(this, "processSpecificHaMsg(HaMessage)", new StringBuffer("HA standby had a sync failure (").append(altServerInfo).append("): ").append(
                    msg.toString()).toString());
            // The first argument is false here, whereas failures detected on the active pass true.
            // The standby's reason code is passed through unchanged.
            goSyncFailure(new HaSyncFailureMsg(false, msg.getReasonCode()));
            return true;
        }

        case HaMessage.MESSAGE_DB_FAILURE_SET_TRAN_LEVEL:
        case HaMessage.MESSAGE_DB_FAILURE_UPDATE_FAILED:
        case HaMessage.MESSAGE_DB_FAILURE_COMMIT_TRANS_FAILED:
        case HaMessage.MESSAGE_HW_MAPPING_UPDATE_FAILURE: {
            RMLog.log.error(this, "processSpecificHaMsg(HaMessage)", new StringBuffer("HA standby had a database update failure (").append(altServerInfo).append("): ").append(
                    msg.toString()).toString());
            // The inherited incidentStream is flushed before the connection is closed with the
            // standby's failure message.
            incidentStream.flush();
            closeConnection(msg);
            break;
        }
        }

        return false;
    }
}
