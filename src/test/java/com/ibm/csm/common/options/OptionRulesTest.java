package com.ibm.csm.common.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The checks the session manager makes when options change: RPO thresholds against the RPO and
 * each other, and the XIV schedule against the RPO.
 */
class OptionRulesTest {

    @Test
    void rpoThresholdsMustLieAboveTheRpoAndSevereAboveWarning() {
        RPOOption rpo = new RPOOption(30, "H1-J2");
        RPOWarningLevelThresholdOption warning = new RPOWarningLevelThresholdOption("H1-J2", 60);
        RPOSevereLevelThresholdOption severe = new RPOSevereLevelThresholdOption("H1-J2", 45);
        assertTrue(warning.isValidLevel(rpo));
        assertTrue(severe.isValidLevel(rpo));
        assertFalse(severe.isValidLevel(warning));
        assertFalse(new RPOWarningLevelThresholdOption("H1-J2", 20).isValidLevel(rpo));
        // 0 turns a threshold off, and a cycle period stands in for the RPO.
        assertTrue(new RPOSevereLevelThresholdOption("H1-J2", 0).isValidLevel(warning));
        assertFalse(warning.isValidLevel(new CyclePeriodOption(300)));
        warning.setMax(50);
        assertFalse(warning.isValidLevel(null));
    }

    @Test
    void scheduleMustRunMoreOftenThanTheRpo() {
        ScheduleOption schedule = new ScheduleOption("H1-H2");
        schedule.setSchedule(60);
        assertFalse(ScheduleOption.isValidCombination(new RPOOption(60, "H1-H2"), schedule));
        assertTrue(ScheduleOption.isValidCombination(new RPOOption(61, "H1-H2"), schedule));
        schedule.setSchedule("never");
        assertTrue(ScheduleOption.isValidCombination(new RPOOption(1, "H1-H2"), schedule));
        // The hardware's names are taken as they come; an interval there is no schedule for is not.
        schedule.setSchedule("MIN_INTERVAL");
        assertEquals(20, schedule.getScheduleSeconds());
        assertThrows(IllegalArgumentException.class, () -> schedule.setSchedule(61));
    }

    @Test
    void autoRestartStatusFollowsTheSetValue() {
        EnableAutoRestartOption restart = new EnableAutoRestartOption(false, 30);
        restart.setSet(true);
        assertEquals(EnableAutoRestartOption.OptionStatus.ENABLED, restart.getOptionStatus());
        assertEquals(EnableAutoRestartOption.OptionStatus.ENABLED, restart.buildJSONMap().get("enableAutoRestart"));
    }

    @Test
    void keyIsTheNameFollowedByTheRolePair() {
        assertEquals("MMHYPERH1-H2", new MMHyperswapOptions("H1-H2").getKey());
        assertEquals("Hardened Freeze", new ZOSHardenedFreezeOption(true).getKey());
        assertEquals("RPO", RPOXIVOption.getRPO_TYPE());
    }
}
