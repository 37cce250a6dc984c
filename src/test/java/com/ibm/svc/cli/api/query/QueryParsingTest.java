/*
 * Feeds captured stdout and stderr text to each query's parseResults and checks the typed result:
 * table rows mapped by header names, a stanza of name|value lines, the clock output and the
 * product identification output. The text helper wraps literals in the StringBuffer form that
 * parseResults takes, and every call passes 0 as its first argument. The cases cover a clean
 * parse, a missing done trailer, too few columns, and errors reported on stderr.
 */
package com.ibm.svc.cli.api.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.svc.cli.api.CLIEnvironment.Platform;
import com.ibm.svc.cli.api.config.FlashCopyConsistencyGroup;
import com.ibm.svc.cli.api.query.result.ClockQueryResult;
import com.ibm.svc.cli.api.query.result.FCConsistencyGroupQueryResult;
import com.ibm.svc.cli.api.query.result.ProductIDQueryResult;
import com.ibm.svc.cli.api.query.result.RemoteCopyQueryResult;
import com.ibm.svc.cli.api.query.result.VDiskQueryResult;

import org.junit.jupiter.api.Test;

/** The query parsers on captured cluster output, as CLI.execute hands it over. */
class QueryParsingTest {

    private static StringBuffer text(String s) {
        return new StringBuffer(s);
    }

    @Test
    void tableRowsAreMappedByHeaderAndBrokenOutputFails() {
        // The input has a header, a full row, a short row "2|cg2", a blank line, another full row
        // and the done trailer; the test expects the short row dropped and the blank line passed
        // over, leaving cg1 and cg3.
        FCConsistencyGroupQueryResult ok = (FCConsistencyGroupQueryResult) new FCConsistencyGroupQuery().parseResults(0,
                text("id|name|status\n1|cg1|copying\n2|cg2\n\n3|cg3|stopped\ndone\n"), text(""));
        FlashCopyConsistencyGroup[] groups = ok.getConsistencyGroups();
        assertTrue(ok.isSuccess());
        assertEquals(2, groups.length, "the row with a missing column is dropped");
        assertEquals(FlashCopyConsistencyGroup.STATUS_COPYING, groups[0].getStatus());
        assertEquals("cg3", groups[1].getName());

        // Without the done trailer the output counts as cut off, so the test expects error code
        // IWNH1215E even though every row is complete.
        FCConsistencyGroupQueryResult cut = (FCConsistencyGroupQueryResult) new FCConsistencyGroupQuery().parseResults(0,
                text("id|name|status\n1|cg1|copying\n"), text(""));
        assertTrue(cut.isError());
        assertEquals("IWNH1215E", cut.getErrorCode());

        // Stdout holds only the trailer, so the error code comes from the first token of the
        // stderr line.
        FCConsistencyGroupQueryResult failed = (FCConsistencyGroupQueryResult) new FCConsistencyGroupQuery().parseResults(0,
                text("done\n"), text("CMMVC5786E The action failed because the cluster is not in a stable state.\n"));
        assertTrue(failed.isError());
        assertEquals("CMMVC5786E", failed.getErrorCode());
    }

    @Test
    void vdiskTableNeedsItsColumnsAndStopsAtABlankLine() {
        // The full column list the vdisk parser is given here; the narrow case below, with only id
        // and name, must fail.
        String header = "id|name|IO_group_id|IO_group_name|status|mdisk_grp_id|mdisk_grp_name|capacity|type"
                + "|FC_id|FC_name|RC_id|RC_name|vdisk_UID|fc_map_count|copy_count\n";
        // The empty FC and RC columns are accepted, and the text after done and a blank line must
        // not disturb the parse.
        VDiskQueryResult ok = (VDiskQueryResult) new VDiskQuery().parseResults(0,
                text(header + "0|vd0|0|io_grp0|online|0|pool0|1073741824|striped|||||6005|0|1\ndone\n\nwarning text"), text(""));
        assertTrue(ok.isSuccess());
        assertEquals("vd0", ok.getVDisks().iterator().next().getName());

        // Too few columns give the same error code as truncated output.
        VDiskQueryResult narrow = (VDiskQueryResult) new VDiskQuery().parseResults(0,
                text("id|name\n0|vd0\ndone\n"), text(""));
        assertTrue(narrow.isError());
        assertEquals("IWNH1215E", narrow.getErrorCode());
    }

    @Test
    void namedRelationshipIsAStanzaAndAMissingOneIsEmpty() {
        // Naming a relationship makes the output a stanza of name|value lines instead of a table;
        // the relationship is then looked up by its master and aux vdisk ids, 5 and 7.
        RemoteCopyQueryResult one = (RemoteCopyQueryResult) new RemoteCopyQuery("rc3").parseResults(0,
                text("id|3\nname|rc3\nmaster_vdisk_id|5\naux_vdisk_id|7\nserver_date|Wed Dec 16 08:00:00 2026\ndone\n"), text(""));
        assertEquals(3, one.getRelationship(5, 7).getId());

        // For a named relationship, a does-not-exist message on stderr counts as success with an
        // empty array, not as an error.
        RemoteCopyQueryResult none = (RemoteCopyQueryResult) new RemoteCopyQuery("gone").parseResults(0, text(""),
                text("CMMVC5804E The action failed because an object that was specified in the command does not exist.\n"));
        assertTrue(none.isSuccess());
        assertEquals(0, none.getRemoteCopyRelationships().length);
    }

    @Test
    void clockGivesTimeAndTimeZone() {
        // The first line is taken verbatim as the clock string, and the id|timezone table after it
        // gives the numeric zone id and the zone name.
        ClockQueryResult clock = (ClockQueryResult) new ClockQuery().parseResults(0,
                text("Wed Dec 16 08:00:00 2026\nid|timezone\n522|UTC\ndone\n"), text(""));
        assertEquals("Wed Dec 16 08:00:00 2026", clock.getClockString());
        assertEquals(522, clock.getTimeZoneID());
        assertEquals("UTC", clock.getTimeZone());

        // With only the trailer, both values stay null instead of getting defaults.
        ClockQueryResult noTime = (ClockQueryResult) new ClockQuery().parseResults(0, text("done\n"), text(""));
        assertNull(noTime.getClockString());
        assertNull(noTime.getTimeZoneID());
    }

    @Test
    void productIdPicksThePlatform() {
        // The platform is chosen from the first output line.
        ProductIDQueryResult v7000 = (ProductIDQueryResult) new ProductIDQuery().parseResults(0,
                text("2076\nPRODUCTID\nname superuser\ndone\n"), text(""));
        assertEquals(Platform.STORWIZE_V7000, v7000.getPlatform());

        // An empty first line, followed by a message line, selects the Unified platform constant
        // instead.
        ProductIDQueryResult unified = (ProductIDQueryResult) new ProductIDQuery().parseResults(0,
                text("\nPRODUCTID\nEFSSG1000I The command completed successfully.\ndone\n"), text(""));
        assertEquals(Platform.STORWIZE_V7000_Unified, unified.getPlatform());
    }
}
