/*
 * Checks that an XIV consistency group written with toString parses back equal, and that XIVMirror
 * turns the strings the storage system reports into enum values, booleans and seconds. Values the
 * mirror does not recognise fall back to an unknown value instead of failing.
 */
package com.ibm.csm.common.hw.base.xiv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class XIVConsistencyGroupTest {

    @Test
    void aStoredGroupIsTheGroupTheBoxReports() {
        XIVConsistencyGroup fromBox = new XIVConsistencyGroup("7800123", "1043", "cg_sess1");
        // Parsing the toString form gives an equal group, while a different system serial makes
        // two groups unequal.
        XIVConsistencyGroup stored = XIVConsistencyGroup.parse(fromBox.toString());
        assertEquals(fromBox, stored);
        assertEquals("cg_sess1", stored.getCGroupName());
        assertNotEquals(fromBox, new XIVConsistencyGroup("7800124", "1043", "cg_sess1"));
    }

    @Test
    void theMirrorReadsTheStatesTheBoxWrites() {
        XIVMirror mirror = new XIVMirror("m1");
        mirror.setSyncState("RPO OK");
        mirror.setCurrentRole("Master");
        mirror.setMirrorError("no_error");
        // Flags are given as yes and no strings.
        mirror.setActive("yes");
        mirror.setConnected("no");
        mirror.setSpecifiedRpo("30");
        assertEquals(XIVSyncState.RPO_OK, mirror.getSyncState());
        assertEquals(XIVMirrorRole.Master, mirror.getCurrentRole());
        assertEquals(XIVMirrorError.No_Error, mirror.getMirrorError());
        assertTrue(mirror.isActive());
        assertFalse(mirror.isConnected());
        assertEquals(30, mirror.getSpecifiedRpoInSeconds());
        // The remote RPO was never set, so it reads as -1.
        assertEquals(-1, mirror.getRemoteRpoInSeconds());

        // An unrecognised sync state maps to Unknown rather than throwing; deletion priority 9
        // likewise gives PRIORITY_UNKNOWN, while 3 comes back as 3.
        mirror.setSyncState("something new");
        assertEquals(XIVSyncState.Unknown, mirror.getSyncState());
        assertEquals(XIVDeletionPriority.PRIORITY_UNKNOWN, XIVDeletionPriority.fromString("9"));
        assertEquals(3, XIVDeletionPriority.fromString("3").toInt());
    }
}
