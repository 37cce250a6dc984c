/*
 * Carries out the snap group operations by turning each call into one device command and running
 * it through executeCommand of the base service over the connection pool. Most operations are
 * built with XIVCommand.withArguments from a command name, a boolean flag and name/value pairs,
 * and return the device reply as a String; the flag is true only for delete, disband and both
 * restores. The two listings use SnapGroupListCommand and return parsed SnapGroup objects.
 */
package com.ibm.replication.hw.xiv.snapgroup;

import com.ibm.replication.hw.xiv.BaseServicesImpl;
import com.ibm.replication.hw.xiv.ConnectionPool;
import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.XIVException;

import java.util.Collection;

public class SnapGroupServiceImpl extends BaseServicesImpl implements SnapGroupService {

    /**
     * Argument name for the snap group in every command except the unnamed create and the
     * overwrite, which passes the snap group name under overwrite instead.
     */
    private static final String SNAP_GROUP = "snap_group";

    public SnapGroupServiceImpl(ConnectionPool pool) {
        super(pool);
    }

    @Override
    public String createSnapGroup(String cgName) throws XIVException {
        return executeCommand(XIVCommand.withArguments("cg_snapshots_create", false, "cg", cgName));
    }

    @Override
    public String createSnapGroup(String cgName, String snapGroupName) throws XIVException {
        // Same cg_snapshots_create call as the unnamed create, with snap_group=name added to name
        // the new group.
        return executeCommand(XIVCommand.withArguments("cg_snapshots_create", false, "cg", cgName,
            SNAP_GROUP, snapGroupName));
    }

    @Override
    public String overwriteSnapGroup(String cgName, String snapGroupName) throws XIVException {
        // Reuses the create command but passes the existing snap group name as the overwrite
        // argument instead of snap_group, for example cg=cg1 overwrite=sg1.
        return executeCommand(XIVCommand.withArguments("cg_snapshots_create", false, "cg", cgName,
            "overwrite", snapGroupName));
    }

    @Override
    public String deleteSnapGroup(String snapGroupName) throws XIVException {
        return executeCommand(XIVCommand.withArguments("snap_group_delete", true, SNAP_GROUP, snapGroupName));
    }

    @Override
    public String disbandSnapGroup(String snapGroupName) throws XIVException {
        return executeCommand(XIVCommand.withArguments("snap_group_disband", true, SNAP_GROUP, snapGroupName));
    }

    @Override
    public String duplicateSnapGroup(String snapGroupName) throws XIVException {
        // Without a new name only snap_group is sent; the overload below adds new_snap_group.
        return executeCommand(XIVCommand.withArguments("snap_group_duplicate", false, SNAP_GROUP, snapGroupName));
    }

    @Override
    public String duplicateSnapGroup(String snapGroupName, String newSnapGroupName) throws XIVException {
        return executeCommand(XIVCommand.withArguments("snap_group_duplicate", false, SNAP_GROUP, snapGroupName,
            "new_snap_group", newSnapGroupName));
    }

    @Override
    public String lockSnapGroup(String snapGroupName) throws XIVException {
        return executeCommand(XIVCommand.withArguments("snap_group_lock", false, SNAP_GROUP, snapGroupName));
    }

    @Override
    public String unlockSnapGroup(String snapGroupName) throws XIVException {
        return executeCommand(XIVCommand.withArguments("snap_group_unlock", false, SNAP_GROUP, snapGroupName));
    }

    @Override
    public String renameSnapGroup(String snapGroupName, String newName) throws XIVException {
        return executeCommand(XIVCommand.withArguments("snap_group_rename", false, SNAP_GROUP, snapGroupName,
            "new_name", newName));
    }

    @Override
    public String restoreSnapGroup(String snapGroupName) throws XIVException {
        return executeCommand(XIVCommand.withArguments("snap_group_restore", true, SNAP_GROUP, snapGroupName));
    }

    @Override
    public String restoreSnapGroup(String snapGroupName, String targetSnapGroupName) throws XIVException {
        return executeCommand(XIVCommand.withArguments("snap_group_restore", true, SNAP_GROUP, snapGroupName,
            "target_snap_group", targetSnapGroupName));
    }

    @Override
    public String changeDeletePriority(String snapGroupName, int deletePriority) throws XIVException {
        // The int is sent as its decimal text, so 3 becomes delete_priority=3.
        return executeCommand(XIVCommand.withArguments("snap_group_change_priority", false, SNAP_GROUP,
            snapGroupName, "delete_priority", Integer.toString(deletePriority)));
    }

    @Override
    public Collection<SnapGroup> getSnapGroups() throws XIVException {
        // (null, null) is the only pairing besides a full one that SnapGroupListCommand accepts,
        // and it sends no filter argument.
        return executeCommand(new SnapGroupListCommand(null, null));
    }

    @Override
    public Collection<SnapGroup> getSnapGroups(SnapGroupListSearchType type, String name) throws XIVException {
        // A type without a name, or a name without a type, makes the list command throw
        // IllegalArgumentException before executeCommand is reached.
        return executeCommand(new SnapGroupListCommand(type, name));
    }
}
