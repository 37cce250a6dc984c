package com.ibm.evo.rpc;

/**
 * An RPC request could not be parsed or invoked, or the invoked method threw (the cause).
 */
public class RPCException extends Exception {

  private static final long serialVersionUID = 1L;

  public RPCException(String message) {
    super(message);
  }

  public RPCException(String message, Throwable cause) {
    super(message, cause);
  }
}
