/*
 * An RMException subtype that adds no fields or behaviour of its own.
 */
package com.ibm.csm.server.session;

public class PingFailedException extends RMException {

    private static final long serialVersionUID = 1L;
  
}
