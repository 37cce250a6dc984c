package com.ibm.ess.api.tools.io;

import java.io.IOException;

/**
 * A connection to a cluster's CCW server.
 */
public interface FccwConnection {

  FccwInputStream getInputStream() throws IOException;

  FccwOutputStream getOutputStream() throws IOException;

  void close() throws IOException;
}
