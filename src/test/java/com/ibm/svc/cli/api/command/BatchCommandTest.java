/*
 * Checks that BatchCommand result parsing turns each stdout line of a three-object delete
 * scriptlet into one CommandResult, taking failure codes from the stderr lines. The parse helper
 * builds the command and unwraps the batch result, and each test then checks success or error per
 * index.
 */
package com.ibm.svc.cli.api.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.svc.cli.api.command.result.BatchCommandResult;
import com.ibm.svc.cli.api.command.result.CommandResult;

import org.junit.jupiter.api.Test;

/** BatchCommand.parseResults on the "index| output| rc=N" lines of a scriptlet. */
class BatchCommandTest {

    private static CommandResult[] parse(String stdOut, String stdErr) {
        // Three object names give three result slots, indexed 0 to 2 as in the stdout lines below.
        DeleteFlashCopyCommand command = new DeleteFlashCopyCommand(new String[] {"m0", "m1", "m2"}, false);
        // assertInstanceOf checks the type and also returns the cast value, so a non-batch result
        // fails here instead of with a ClassCastException.
        return assertInstanceOf(BatchCommandResult.class,
                command.parseResults(0, new StringBuffer(stdOut), new StringBuffer(stdErr))).getCommandResults();
    }

    @Test
    void failedLinesTakeTheStdErrLinesInOrder() {
        CommandResult[] results = parse("0| | rc=1\n1| | rc=0\n2| | rc=1\n",
                "CMMVC5753E The specified object does not exist.\nCMMVC5796E The action failed.\n");
        assertEquals("CMMVC5753E", results[0].getErrorCode());
        assertTrue(results[1].isSuccess());
        assertEquals("CMMVC5796E", results[2].getErrorCode());
    }

    @Test
    void unformattedLineIsAnError() {
        // The second stdout line lacks the index| output| rc form, so it becomes an error result
        // of its own, whose code is the line's leading token.
        CommandResult[] results = parse("0| | rc=0\nCMMVC6051E An unsupported action was selected.\n", "");
        assertTrue(results[0].isSuccess());
        assertTrue(results[1].isError());
        assertEquals("CMMVC6051E", results[1].getErrorCode());
    }
}
