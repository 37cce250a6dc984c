/*
 * Snapshot sessions use their own session-info poster and builder. Their XIV consistency group is
 * read from the first driver that stores a group name, and the system is reached through the XIV
 * hardware manager. getSnapshotInfo lists the snapshots in one named group for each pair's source
 * volume. runSnapGroupCommand refreshes the session info with the live snapshot groups, works out
 * which commands each group offers, and checks every requested group before any command runs. It
 * then runs them in order and folds hardware warnings and errors into one result. Failures to
 * reach the system or its groups are reported as IWNR1598E results and are not thrown.
 */
package com.ibm.csm.server.session.statesmgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.command.RestoreSnapGroupCommand;
import com.ibm.csm.common.command.SnapGroupCommand;
import com.ibm.csm.common.command.SnapGroupCommandContext;
import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.hw.base.xiv.XIVSnapshot;
import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.xiv.XIVQuerySnapGroupResult;
import com.ibm.csm.common.hw.results.xiv.XIVQuerySnapshotResult;
import com.ibm.csm.common.options.ChangePriorityOptions;
import com.ibm.csm.common.options.RenameOptions;
import com.ibm.csm.common.options.RestoreOptions;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionSnapGroupsInfo;
import com.ibm.csm.common.results.query.SnapshotInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.CacheException;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.db.objects.SessionLocal;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.statesmgr.snap.SnapGroupCommandCalculator;

/**
 * The state manager of a snapshot session: the session's volumes form a consistency group on an
 * XIV system, whose snapshot groups the session shows and runs the snapshot group commands on.
 */
public class SnapSessionStateMgr extends StateMgr {

    public SnapSessionStateMgr(String sessionName, CopyRules copyRules, String description, String productionRole) {
        super(sessionName, copyRules, description, productionRole);
    }

    public SnapSessionStateMgr(SessionLocal session) {
        super(session);
    }

    @Override
    protected StateMgrEventPoster<? extends SessionInfo> createSessionInfoEventPoster() {
        return new SnapSessionInfoEventPoster(this);
    }

    /**
     * runSnapGroupCommand casts getSessionInfo() to SessionSnapGroupsInfo, so the info this
     * builder yields must be of that type.
     */
    @Override
    protected SessionInfoBuilder createSessionInfoBuilder() {
        return new SnapSessionInfoBuilder(this);
    }

    /**
     * @return the session's consistency group, as its driver stores it, or null while it has none
     */
    public XIVConsistencyGroup getConsistencyGroup() {
        // Drivers are taken in the order the repository returns them, and the first one with a
        // non-blank group name wins. Names that are empty or only whitespace are skipped.
        for (DriverLocal driver : Repository.driver.findDriverLocalsBySession(getSessionName())) {
            String cg = driver.getHwConsistencyGroupName();
            if (cg != null && cg.trim().length() > 0) {
                return XIVConsistencyGroup.parse(cg);
            }
        }
        return null;
    }

    /**
     * @return the storage pool of the session's volumes; the session does not store one
     */
    public Element getPoolElement() {
        return null;
    }

    /**
     * @return the snapshot groups of the session's consistency group, as the system has them now
     */
    public Collection<XIVSnapGroup> getSnapGroups() throws CacheException {
        XIVConsistencyGroup cg = getConsistencyGroup();
        // Without a group the system is not queried and an empty list comes back.
        if (cg == null) {
            return new ArrayList<XIVSnapGroup>(0);
        }
        XIVQuerySnapGroupResult result = getClient(cg).querySnapGroups(cg);
        // A failed query becomes a CacheException, so callers handle it the same way as a missing
        // connection.
        if (!result.isSuccessful()) {
            throw new CacheException("snapshot groups of " + cg + " not read: " + result);
        }
        return result.getSnapGroups();
    }

    private static IXIVHardwareClient getClient(XIVConsistencyGroup cg) throws CacheException {
        // A missing hardware manager and an unknown system both end in the same CacheException.
        IXIVHardwareClient client = CSM.getXivHwMgr() == null ? null
                : CSM.getXivHwMgr().findXIVHardwareClient(cg.getSystemName());
        if (client == null) {
            throw new CacheException("no connection to the system " + cg.getSystemName());
        }
        return client;
    }

    /**
     * @return the snapshots of the session's volumes in the named snapshot group of the session's
     *         consistency group
     */
    @Override
    public SnapshotInfo getSnapshotInfo(String groupName) {
        XIVConsistencyGroup cg = getConsistencyGroup();
        try {
            // When there is no group the snapshot groups are not queried; group stays null and the
            // exception below is thrown.
            XIVSnapGroup group = cg == null ? null : find(getSnapGroups(), groupName);
            if (group == null) {
                // Thrown so that the catch below turns it into an IWNR1598E failure result.
                throw new CacheException("no snapshot group " + groupName + " in the session " + getSessionName());
            }
            IXIVHardwareClient client = getClient(cg);
            List<XIVSnapshot> snapshots = new ArrayList<XIVSnapshot>();
            for (DriverLocal driver : Repository.driver.findDriverLocalsBySession(getSessionName())) {
                // Pairs are found by driver name, session and the driver's sequence.
                for (PairLocal pair : Repository.pair.findPairsByDriver(driver.getDriverName(), getSessionName(), driver.getSequenceName())) {
                    // The first entity of the pair's source is used as the master volume, and its
                    // nickname is what the system is queried by.
                    Element master = (Element) ECMgr.getInstance().getElement(pair.getSourceID()).getEntities()[0];
                    XIVQuerySnapshotResult result = client.querySnapshots(master.getNickname());
                    // One failed query ends the whole call with that failure, and the snapshots
                    // collected so far are dropped.
                    if (!result.isSuccessful()) {
                        return SnapshotInfo.failure(getSessionName()).causedBy(result).build();
                    }
                    for (XIVVolume snapshot : result.getSnapshots()) {
                        // The system returns every snapshot of the volume. Only those in the asked
                        // group are kept, so a volume with snapshots in groups A and B yields only
                        // A's when groupName is A.
                        if (groupName.equals(snapshot.getSgName())) {
                            snapshots.add(new XIVSnapshot(master, snapshot, group, Capacity.fromElement(master)));
                        }
                    }
                }
            }
            return SnapshotInfo.snapshots(getSessionName(), group, snapshots).build();
        } catch (CacheException e) {
            Log.exception(this, "getSnapshotInfo", e);
            return SnapshotInfo.failure(getSessionName()).causedBy(new CmdResult("IWNR1598E", getSessionName())).build();
        }
    }

    /**
     * Runs the snapshot group command on the named groups, each only if the group offers it.
     */
    @Override
    public RMCmdResult runSnapGroupCommand(SnapGroupCommandContext context) {
        final String METHOD = "runSnapGroupCommand";
        String command = context.getCommand();
        String sessionName = getSessionName();
        // Starts as the success message IWNR1026I with the command and session. It is overwritten
        // below when validation fails or a hardware command reports an error.
        RMCmdResult result = new RMCmdResult("IWNR1026I", new String[] { command, sessionName });
        result.setSession(sessionName);
        XIVConsistencyGroup cg = getConsistencyGroup();
        try {
            if (cg == null) {
                // StateMgr handles a session without a group. The finally block still posts the
                // event, but nothing is expired because cg is null.
                return super.runSnapGroupCommand(context);
            }
            IXIVHardwareClient client = getClient(cg);
            SessionSnapGroupsInfo info = (SessionSnapGroupsInfo) getSessionInfo();
            // The live groups are set on the info first, so the calculator works out each group's
            // offered commands from the current groups before the loop below checks them.
            info.setSnapGroups(getSnapGroups());
            new SnapGroupCommandCalculator(info).calculateAndSetAvailableSnapGroupCommands();
            List<CommandResult> results = new ArrayList<CommandResult>();
            // No names means no command runs and the result stays IWNR1026I.
            String[] names = context.getSnapGroupNames() == null ? new String[0] : context.getSnapGroupNames();
            List<XIVSnapGroup> groups = new ArrayList<XIVSnapGroup>();
            List<SnapGroupCommand> commands = new ArrayList<SnapGroupCommand>();
            // Every name is checked before anything runs. If the names are G1 and G2 and G2 is
            // missing or does not offer the command, IWNR1318E is returned with the command,
            // session and copy rules name, and G1 is left untouched.
            for (String name : names) {
                XIVSnapGroup group = find(info.getSnapGroups(), name);
                SnapGroupCommand offered = group == null ? null : findCommand(group, command);
                if (offered == null) {
                    result.setMsgKey("IWNR1318E");
                    result.setInserts(new String[] { command, sessionName, getCopyRules().getName() });
                    return result;
                }
                groups.add(group);
                commands.add(offered);
            }
            // groups and commands are parallel lists, so the same index pairs each group with the
            // command it offered.
            for (int i = 0; i < groups.size(); i++) {
                results.add(run(client, groups.get(i), commands.get(i), context));
            }
            // Every warning or error is appended, but the message key and inserts come from the
            // last error. If G1 fails with E1 and G2 with E2, the key is E2's and both messages
            // are appended.
            for (CommandResult hwResult : results) {
                if (hwResult.isWarningOrError()) {
                    result.appendMsg(hwResult);
                    if (hwResult.isError()) {
                        result.setMsgKey(hwResult.getMsgKey());
                        result.setInserts(hwResult.getInserts());
                    }
                }
            }
        } catch (CacheException e) {
            // Only the lookups before any command runs throw CacheException, so IWNR1598E means
            // that no command was sent.
            Log.exception(this, METHOD, e);
            result.setMsgKey("IWNR1598E");
            result.setInserts(new String[] { sessionName });
        } finally {
            if (cg != null) {
                // Expires the cached snapshot groups after success, failure and the early
                // IWNR1318E return alike, so later reads go back to the system.
                Repository.xiv.expireSnapGroups(cg);
            }
            throwSessionInfoEvent(true);
        }
        return result;
    }

    private static CommandResult run(IXIVHardwareClient client, XIVSnapGroup group, SnapGroupCommand command,
            SnapGroupCommandContext context) {
        // Names are matched exactly; any name not listed here falls through to restore.
        String name = command.getName();
        if ("Delete".equals(name)) {
            return client.deleteSnapGroup(group);
        } else if ("Disband".equals(name)) {
            return client.disbandSnapGroup(group);
        } else if ("Duplicate".equals(name)) {
            return client.duplicateSnapGroup(group);
        } else if ("Lock".equals(name)) {
            return client.lockSnapGroup(group);
        } else if ("Unlock".equals(name)) {
            return client.unlockSnapGroup(group);
        } else if ("Overwrite".equals(name)) {
            return client.overwriteSnapGroup(group);
        } else if ("Rename".equals(name)) {
            // Rename expects RenameOptions in the context, and Set Priority expects
            // ChangePriorityOptions.
            return client.renameSnapGroup(group, ((RenameOptions) context.getOptions()).getNewName());
        } else if ("Set Priority".equals(name)) {
            return client.changeSnapGroupDeletionPriority(group, ((ChangePriorityOptions) context.getOptions()).getPriority());
        }
        // Restore: from the chosen group of the same size, else the session's volumes from this one
        String from = context.getOptions() instanceof RestoreOptions ? ((RestoreOptions) context.getOptions()).getSnapGroupName() : null;
        // The source is looked up only among the restore command's candidates. A name that is not
        // among them is treated like no name, and the group alone is passed to the restore.
        XIVSnapGroup source = from == null ? null : find(((RestoreSnapGroupCommand) command).getCandidates(), from);
        return source == null ? client.restoreSnapGroup(group) : client.restoreSnapGroup(source, group);
    }

    private static XIVSnapGroup find(Collection<XIVSnapGroup> groups, String name) {
        // Returns the first group with exactly the given name, or null. A null name never matches.
        for (XIVSnapGroup group : groups) {
            if (group.getName().equals(name)) {
                return group;
            }
        }
        return null;
    }

    private static SnapGroupCommand findCommand(XIVSnapGroup group, String command) {
        // Exact, case-sensitive match on the command's name against the group's available
        // commands.
        for (SnapGroupCommand offered : group.getAvailableCommands()) {
            if (offered.getName().equals(command)) {
                return offered;
            }
        }
        return null;
    }
}
