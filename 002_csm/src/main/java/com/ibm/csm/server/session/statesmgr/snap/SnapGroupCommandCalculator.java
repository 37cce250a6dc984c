package com.ibm.csm.server.session.statesmgr.snap;

import java.util.ArrayList;
import java.util.Collection;

import com.ibm.csm.common.command.RestoreSnapGroupCommand;
import com.ibm.csm.common.command.SnapGroupCommand;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.results.query.SessionSnapGroupsInfo;

/**
 * Works out the commands each snapshot group of a snapshot session offers:
 * <ul>
 * <li>Delete, Disband and Set Priority, for one or several groups;</li>
 * <li>Lock for an unlocked group, Unlock for a locked one, for one or several groups;</li>
 * <li>Duplicate, Overwrite and Rename, for one group;</li>
 * <li>Restore, for one group, from the other groups of the same size (as many volumes).</li>
 * </ul>
 * The groups that hold all the session's volumes can restore the session's volumes themselves
 * (restore to master candidates).
 */
public class SnapGroupCommandCalculator {

    private final SessionSnapGroupsInfo info;

    private final Collection<XIVSnapGroup> restoreToMasterCandidates = new ArrayList<XIVSnapGroup>();

    public SnapGroupCommandCalculator(SessionSnapGroupsInfo info) {
        this.info = info;
    }

    public void calculateAndSetAvailableSnapGroupCommands() {
        restoreToMasterCandidates.clear();
        Collection<XIVSnapGroup> groups = info.getSnapGroups();
        for (XIVSnapGroup group : groups) {
            Collection<SnapGroupCommand> commands = new ArrayList<SnapGroupCommand>();
            commands.add(new SnapGroupCommand("Delete", true));
            commands.add(new SnapGroupCommand("Disband", true));
            commands.add(new SnapGroupCommand("Set Priority", true));
            commands.add(new SnapGroupCommand(group.isLocked() ? "Unlock" : "Lock", true));
            commands.add(new SnapGroupCommand("Duplicate", false));
            commands.add(new SnapGroupCommand("Overwrite", false));
            commands.add(new SnapGroupCommand("Rename", false));
            Collection<XIVSnapGroup> candidates = new ArrayList<XIVSnapGroup>();
            for (XIVSnapGroup other : groups) {
                if (other != group && other.getVolumeCount() == group.getVolumeCount()) {
                    candidates.add(other);
                }
            }
            if (!candidates.isEmpty()) {
                commands.add(new RestoreSnapGroupCommand(candidates));
            }
            group.setAvailableCommands(commands);
            if (group.getVolumeCount() == info.getNumCopysets()) {
                restoreToMasterCandidates.add(group);
            }
        }
    }

    /** @return the groups the session's volumes can be restored from */
    public Collection<XIVSnapGroup> getRestoreToMasterCandidates() {
        return restoreToMasterCandidates;
    }
}
