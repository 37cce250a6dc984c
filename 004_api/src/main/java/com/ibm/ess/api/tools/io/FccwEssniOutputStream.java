package com.ibm.ess.api.tools.io;

import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The command stream to a cluster through an HMC's ESSNI FastCCW service. Writes are held until a
 * commit, which sends them in one piece and retries a failed send; if all tries fail, the commands
 * held are named in a CommitIOException. The stream follows the command packets to know which
 * commands it holds: a 24-byte information packet (CCW type, command ID, number of CCWs, CCW size,
 * actual size, LSS), then, if the command has them, one 4-byte identifier per CCW and the CCW
 * bytes (number of CCWs times CCW size).
 */
public class FccwEssniOutputStream extends FccwOutputStream {

  /** Return code of the commands of a commit that failed. */
  public static final int COMMIT_FAILED_RETURN_CODE = 122;

  private static final int INFO_PACKET_SIZE = 24;

  private final OutputStream output;
  private final long retryBaseTimeMs;
  private final int retryMax;
  private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
  private final ArrayList<Integer> pendingCommandIDs = new ArrayList<Integer>();

  /** Information packet of the command being written, or null between commands. */
  private int[] currentInfo = null;
  private boolean identifiersSeen = false;

  /**
   * @param output the stream of the FastCCW service
   * @param retryBaseTimeMs the wait before the first retry of a commit; each retry waits twice as
   *        long as the one before
   * @param retryMax the retries of a commit
   */
  public FccwEssniOutputStream(OutputStream output, long retryBaseTimeMs, int retryMax) {
    this.output = output;
    this.retryBaseTimeMs = retryBaseTimeMs;
    this.retryMax = retryMax;
  }

  public synchronized void write(byte[] bytes) throws IOException {
    track(bytes);
    pending.write(bytes);
  }

  private void track(byte[] bytes) {
    if (currentInfo != null && !identifiersSeen && bytes.length == 4 * currentInfo[2]) {
      identifiersSeen = true;
    } else if (currentInfo != null && identifiersSeen && bytes.length == currentInfo[2] * currentInfo[3]) {
      currentInfo = null;
    } else if (bytes.length == INFO_PACKET_SIZE) {
      currentInfo = ByteArrayConverter.buildIntArrayFromByteArray(bytes);
      identifiersSeen = false;
      pendingCommandIDs.add(Integer.valueOf(currentInfo[1]));
    }
  }

  public synchronized void commitWrites() throws IOException {
    byte[] bytes = pending.toByteArray();
    ArrayList<Integer> commandIDs = new ArrayList<Integer>(pendingCommandIDs);
    pending.reset();
    pendingCommandIDs.clear();
    currentInfo = null;
    long waitMs = retryBaseTimeMs;
    for (int attempt = 0;; attempt++) {
      try {
        output.write(bytes);
        output.flush();
        return;
      } catch (IOException ex) {
        Logger.warn(this, "commitWrites", "Commit of " + bytes.length + " bytes failed (attempt " + (attempt + 1)
            + "): " + ex.getMessage());
        if (attempt >= retryMax) {
          CommitIOException cioe = new CommitIOException("Commit failed after " + (attempt + 1) + " attempts: "
              + ex.getMessage(), COMMIT_FAILED_RETURN_CODE, commandIDs);
          cioe.initCause(ex);
          throw cioe;
        }
      }
      try {
        Thread.sleep(waitMs);
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
      }
      waitMs *= 2;
    }
  }

  public synchronized void conditionalCommitWrites() throws IOException {
    if (pending.size() > 0) {
      commitWrites();
    }
  }

  /**
   * Drops the writes not yet committed.
   * 
   * @return the IDs (Integer) of the commands they held
   */
  public synchronized List<Integer> getAndClearPendingCmdWrites() {
    List<Integer> commandIDs = new ArrayList<Integer>(pendingCommandIDs);
    pending.reset();
    pendingCommandIDs.clear();
    currentInfo = null;
    return commandIDs;
  }

  public void close() throws IOException {
    output.close();
  }
}
