package com.ibm.ess.api.tools.io;

import java.io.IOException;

/**
 * The stream the client reads the server's responses from, over a socket or an ESSNI FastCCW
 * stream.
 */
public abstract class FccwInputStream {

  /**
   * Reads up to buffer.length bytes.
   * 
   * @return the number of bytes read, or -1 at the end of the stream
   */
  public abstract int read(byte[] buffer) throws IOException;

  public abstract void close() throws IOException;
}
