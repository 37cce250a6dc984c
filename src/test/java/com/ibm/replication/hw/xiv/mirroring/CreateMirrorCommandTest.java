/*
 * Checks the XML arguments that CreateMirrorCommand builds from a VolumeMirror, and the rules the
 * VolumeMirror constructor enforces on a definition.
 */
package com.ibm.replication.hw.xiv.mirroring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.replication.hw.xiv.commands.Option;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CreateMirrorCommandTest {

    /**
     * Renders each parameter with toXML in the order getParameters returns them, so tests can
     * check both content and position.
     */
    private static List<String> xml(CreateMirrorCommand command) {
        List<String> xml = new ArrayList<String>();
        for (Option option : command.getParameters()) {
            xml.add(option.toXML());
        }
        return xml;
    }

    @Test
    void asyncMultisiteVolumeMirrorSendsRposAndSchedules() {
        VolumeMirror mirror = new VolumeMirror("tgt", "v1", "v2", false, null, SyncType.async_interval,
            30, 60, "s1", "s2", true, InitType.offline);
        List<String> xml = xml(new CreateMirrorCommand(mirror));
        // target comes first and part_of_multisite comes last, with the rpo of 30 and the remote
        // schedule s2 somewhere between them.
        assertEquals("<argument name=\"target\" value=\"tgt\"/>", xml.get(0));
        assertTrue(xml.contains("<argument name=\"rpo\" value=\"30\"/>"));
        assertTrue(xml.contains("<argument name=\"remote_schedule\" value=\"s2\"/>"));
        assertEquals("<argument name=\"part_of_multisite\" value=\"yes\"/>", xml.get(xml.size() - 1));
    }

    @Test
    void definitionsBreakingTheRulesAreRefused() {
        // This is the first test's definition with s1 replaced by null, s2 kept and multisite off,
        // and it is refused.
        assertThrows(IllegalArgumentException.class, () -> new VolumeMirror("tgt", "v1", "v2", false, null,
            SyncType.async_interval, 30, 60, null, "s2", false, InitType.offline));
        // A sync_best_effort mirror marked as part of multisite is refused, even with zero rpos
        // and no schedules.
        assertThrows(IllegalArgumentException.class, () -> new VolumeMirror("tgt", "v1", "v2", false, null,
            SyncType.sync_best_effort, 0, 0, null, null, true, InitType.offline));
    }
}
