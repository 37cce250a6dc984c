/*
 * Checks that FccwEssniOutputStream holds command writes until a commit and then sends the exact
 * bytes. A test also checks that clearing the pending list names the held commands and drops them.
 * Last, a failing underlying stream must be retried and then reported with the IDs of the commands
 * lost.
 */
package com.ibm.ess.api.tools.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ess.api.tools.ByteArrayConverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class FccwEssniOutputStreamTest {

  /**
   * Writes a 24-byte header of six ints (1, the command ID, the identifier count, the CCW size
   * twice, 0x10). When there are identifiers, it adds 4 bytes per identifier and count * ccwSize
   * zero bytes.
   */
  private static void writeCommand(FccwOutputStream out, int commandID, int[] identifiers, int ccwSize)
      throws IOException {
    out.write(ByteArrayConverter.buildByteArrayFromIntArray(
        new int[] { 1, commandID, identifiers.length, ccwSize, ccwSize, 0x10 }));
    if (identifiers.length > 0) {
      out.write(ByteArrayConverter.buildByteArrayFromIntArray(identifiers));
      out.write(new byte[identifiers.length * ccwSize]);
    }
  }

  @Test
  void holdsWritesUntilCommitAndNamesTheCommandsHeld() throws Exception {
    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    FccwEssniOutputStream out = new FccwEssniOutputStream(sent, 1, 0);
    writeCommand(out, 7, new int[] { 1, 2, 3, 4, 5, 6 }, 4);
    writeCommand(out, 8, new int[0], 32);
    writeCommand(out, 9, new int[] { 5 }, 24);
    assertEquals(0, sent.size());
    out.conditionalCommitWrites();
    // 3 headers (72) + command 7's 6 identifiers and 6 * 4 data bytes (48) + command 9's
    // identifier and 24 data bytes (28) = 148. Command 8 adds its header only.
    assertEquals(3 * 24 + 6 * 4 + 6 * 4 + 4 + 24, sent.size());

    writeCommand(out, 10, new int[] { 1 }, 32);
    writeCommand(out, 11, new int[0], 32);
    // Commands 10 and 11 are returned and discarded, so the next conditional commit sends nothing
    // more.
    assertEquals(Arrays.asList(10, 11), out.getAndClearPendingCmdWrites());
    out.conditionalCommitWrites();
    assertEquals(3 * 24 + 6 * 4 + 6 * 4 + 4 + 24, sent.size());
  }

  @Test
  void aFailedCommitNamesItsCommandsAfterTheRetries() throws Exception {
    int[] attempts = new int[1];
    // Every write attempt fails and is counted; the array overload goes through write(int) so each
    // attempt counts once.
    OutputStream broken = new OutputStream() {
      public void write(int b) throws IOException {
        attempts[0]++;
        throw new IOException("down");
      }

      public void write(byte[] b) throws IOException {
        write(0);
      }
    };
    FccwEssniOutputStream out = new FccwEssniOutputStream(broken, 1, 2);
    writeCommand(out, 21, new int[] { 1 }, 8);
    writeCommand(out, 22, new int[] { 2 }, 8);
    CommitIOException failure = assertThrows(CommitIOException.class, out::commitWrites);
    // Three attempts are one write plus the 2 retries given to the constructor.
    assertEquals(3, attempts[0]);
    assertEquals(FccwEssniOutputStream.COMMIT_FAILED_RETURN_CODE, failure.getReturnCode());
    // The exception names both commands, and the pending list is already empty afterwards.
    assertArrayEquals(new Object[] { 21, 22 }, failure.getFailedCommandIDs().toArray());
    assertTrue(out.getAndClearPendingCmdWrites().isEmpty());
  }
}
