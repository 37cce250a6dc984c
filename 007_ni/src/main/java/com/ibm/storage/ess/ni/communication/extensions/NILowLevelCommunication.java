package com.ibm.storage.ess.ni.communication.extensions;

import java.io.Serializable;

/**
 * A message about the connection itself (opening or closing it) rather than a command, exchanged
 * between an NI client and server.
 */
public interface NILowLevelCommunication extends Serializable {
}
