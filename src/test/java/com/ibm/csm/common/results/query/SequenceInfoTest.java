/*
 * Checks that SequenceInfo derives its state flags (prepared, preparing, all target available,
 * activated) from the pair-state counts it is given, and that its equality follows those counts.
 * Also checks how IOSLoadState is parsed from text and grouped into HyperSwap and hardened-freeze
 * states.
 */
package com.ibm.csm.common.results.query;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.results.query.SequenceInfo.IOSLoadState;

import org.junit.jupiter.api.Test;

class SequenceInfoTest {

    /**
     * Every constructor argument but the counts is fixed, so the sequences compared differ only in
     * their pair states.
     */
    private static SequenceInfo image(PairStateCount... counts) {
        return new SequenceInfo("H1-H2", false, true, "n/a", 0, 0, 0, 2, counts, "MM", true);
    }

    @Test
    void pairStateCountsGiveTheSequenceState() {
        assertTrue(image(new PairStateCount("Prepared", 2)).isPrepared());
        // Prepared needs every pair prepared: one prepared and one preparing pair is not prepared.
        assertFalse(image(new PairStateCount("Prepared", 1), new PairStateCount("Preparing", 1)).isPrepared());
        assertTrue(image(new PairStateCount("Preparing", 1)).isPreparing());
        assertTrue(image(new PairStateCount("Target Available", 2)).isAllTargetAvailable());
        // Pairs that are all Defined mean not activated, while any pair in another state, such as
        // Suspended, counts as activated.
        assertFalse(image(new PairStateCount("Defined", 2)).hasBeenActivated());
        assertTrue(image(new PairStateCount("Defined", 1), new PairStateCount("Suspended", 1)).hasBeenActivated());
        // The extra trailing true is expected to make hasBeenActivated true even with no counts at
        // all.
        assertTrue(new SequenceInfo("H1-H2", false, true, "n/a", 0, 0, 0, 2, new PairStateCount[0], "MM", true, true)
                .hasBeenActivated());
    }

    @Test
    void recalculatedInfoIsEqualOnlyWhenItsCountsAreTheSame() {
        assertEquals(image(new PairStateCount("Prepared", 2)), image(new PairStateCount("Prepared", 2)));
        // The same total in a different state still makes the two unequal.
        assertNotEquals(image(new PairStateCount("Prepared", 2)), image(new PairStateCount("Preparing", 2)));
    }

    @Test
    void loadStatesAreReadAndGrouped() {
        // Parsing ignores case, and an unknown name gives null rather than throwing.
        assertEquals(IOSLoadState.HS_Cmd_Available, IOSLoadState.getLoadStateFromString("hs_cmd_available"));
        assertNull(IOSLoadState.getLoadStateFromString("bogus"));
        assertTrue(IOSLoadState.HS_Capable.isHyperSwapLoaded());
        assertFalse(IOSLoadState.HS_Disabled.isHyperSwapLoaded());
        assertTrue(IOSLoadState.HF_Partly_Managed.isHardenedFreezeLoaded());
        // NOT_HS_STATES must hold exactly these five states in this order.
        assertArrayEquals(new IOSLoadState[] { IOSLoadState.HF_Load_Issued, IOSLoadState.HF_Managed,
                IOSLoadState.HF_Partly_Managed, IOSLoadState.HF_Not_Loaded, IOSLoadState.TurnedOff },
                SequenceInfo.NOT_HS_STATES);
    }
}
