package com.ibm.csm.common;

import java.io.Serializable;

/**
 * The status of the server, as a client asks for it.
 */
public class SystemStatus implements Serializable {

    private static final long serialVersionUID = 1L;
}
