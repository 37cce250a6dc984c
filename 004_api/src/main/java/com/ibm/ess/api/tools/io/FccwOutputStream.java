package com.ibm.ess.api.tools.io;

import java.io.IOException;

/**
 * The stream the client writes command packets to. Written bytes are held until commitWrites
 * sends them; conditionalCommitWrites sends whatever is still held.
 */
public abstract class FccwOutputStream {

  public abstract void write(byte[] bytes) throws IOException;

  /**
   * Sends all bytes written so far.
   * 
   * @throws CommitIOException if the commit fails for named commands
   */
  public abstract void commitWrites() throws IOException;

  /**
   * Sends the bytes written so far, if there are any.
   */
  public abstract void conditionalCommitWrites() throws IOException;

  public abstract void close() throws IOException;
}
