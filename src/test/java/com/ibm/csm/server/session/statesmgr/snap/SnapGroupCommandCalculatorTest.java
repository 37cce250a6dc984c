/*
 * Checks the commands the calculator sets on each snap group of a session. A group gets Lock or
 * Unlock by its lock flag. It is offered a restore only from another group with the same volume
 * count. Only groups whose count matches the session are restore-to-master candidates.
 */
package com.ibm.csm.server.session.statesmgr.snap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.ibm.csm.common.command.RestoreSnapGroupCommand;
import com.ibm.csm.common.command.SnapGroupCommand;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVDeletionPriority;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.results.query.SessionSnapGroupsInfo;

class SnapGroupCommandCalculatorTest {

    /**
     * Every group in the test belongs to this one consistency group.
     */
    private static final XIVConsistencyGroup CG = new XIVConsistencyGroup("7800001", "1", "cg1");

    /**
     * Builds a group with a fixed deletion priority and the current date, so only the name, volume
     * count and lock flag vary between groups.
     */
    private static XIVSnapGroup group(String name, int volumes, boolean locked) {
        return new XIVSnapGroup(name, CG, XIVDeletionPriority.PRIORITY_1, new Date(), volumes, locked, false);
    }

    /**
     * Collects the names of the commands set on a group, so the checks can look for "Lock",
     * "Unlock" and "Restore".
     */
    private static List<String> names(XIVSnapGroup group) {
        List<String> names = new ArrayList<String>();
        for (SnapGroupCommand command : group.getAvailableCommands()) {
            names.add(command.getName());
        }
        return names;
    }

    @Test
    void commandsFollowLockAndSizeOfTheGroups() {
        // The session info carries 2 in both count positions. That matches g1 and g2, the two
        // groups the final check expects as restore-to-master candidates, and not g3 with 1.
        SessionSnapGroupsInfo info = new SessionSnapGroupsInfo("snap", null, "Prepared", 0, "", true, false, false, 2,
                new String[0], "H1", -1, null, "Prepared", 0, "", true, false, false, 2, new String[0], -1, null,
                new String[0], null, "H1", false, null, null, null, null);
        XIVSnapGroup full = group("g1", 2, false);
        XIVSnapGroup lockedFull = group("g2", 2, true);
        XIVSnapGroup older = group("g3", 1, false);
        info.setSnapGroups(new ArrayList<XIVSnapGroup>(Arrays.asList(full, lockedFull, older)));

        SnapGroupCommandCalculator calculator = new SnapGroupCommandCalculator(info);
        // Commands are stored on the group objects, which is why names() reads them from the
        // groups afterwards.
        calculator.calculateAndSetAvailableSnapGroupCommands();

        // g1 is unlocked, so it gets Lock and not Unlock; the locked g2 gets Unlock.
        assertTrue(names(full).contains("Lock"));
        assertFalse(names(full).contains("Unlock"));
        assertTrue(names(lockedFull).contains("Unlock"));
        // a group restores only from a group of its size
        for (SnapGroupCommand command : full.getAvailableCommands()) {
            if (command instanceof RestoreSnapGroupCommand) {
                // g1 has 2 volumes. Among the other groups only g2 also has 2 (g3 has 1), so g2 is
                // the only candidate, and being locked does not exclude it.
                assertEquals(Arrays.asList(lockedFull), new ArrayList<XIVSnapGroup>(((RestoreSnapGroupCommand) command).getCandidates()));
            }
        }
        // g3 has 1 volume and no other group has 1, so it gets no Restore command.
        assertFalse(names(older).contains("Restore"));
        // only the groups holding all the session's volumes restore the session
        assertEquals(Arrays.asList(full, lockedFull), new ArrayList<XIVSnapGroup>(calculator.getRestoreToMasterCandidates()));
    }
}
