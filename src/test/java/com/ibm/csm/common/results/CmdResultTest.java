/*
 * Checks how a command result's severity comes from its message key and can be overridden, and how
 * an RMCmdResult gathers nested results and lists them in its JSON map.
 */
package com.ibm.csm.common.results;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CmdResultTest {

    @Test
    void severityFollowsTheLastLetterOfTheKey() {
        assertEquals(2, CmdResult.parseResultType("IWNR4011E"));
        assertEquals(1, CmdResult.parseResultType("IWNR1719W"));
        assertEquals(0, CmdResult.parseResultType("IWNR1718I"));
        assertEquals(0, CmdResult.parseResultType(null));

        CmdResult r = new CmdResult("IWNR1718I", "a");
        assertTrue(r.isSuccessful());
        // Setting a new key is expected to recompute the type, so the warning checks pass without
        // setResultType.
        r.setMsgKey("IWNR1719W");
        assertTrue(r.isWarning() && r.isWarningOrError() && !r.isError());
        // An explicit type overrides the key's type while the key stays IWNR1719W, as isMessage
        // then shows.
        r.setResultType(2);
        assertTrue(r.isError());
        assertTrue(r.isMessage("IWNR1719W"));
    }

    @Test
    void rmResultCollectsTheResultsUnderIt() {
        RMCmdResult r = new RMCmdResult("IWNR1000I", new String[] { "s1" });
        // With nothing appended yet, the nested results are null, not an empty array.
        assertNull(r.getResults());
        r.appendMsg("IWNR1716E", new String[] { "x@y" });
        r.appendMsg(new CmdResult[] { new CmdResult("IWNR1718I") });
        assertEquals(2, r.getResults().length);
        assertTrue(r.getResults()[0].isError());
        assertArrayEquals(new String[] { "x@y" }, r.getResults()[0].getInserts());
        assertFalse(r.isError());
        assertEquals(2, ((java.util.List<?>) r.buildJSONMap().get("results")).size());
    }
}
