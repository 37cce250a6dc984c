package com.ibm.csm.common;

/**
 * Constants of high availability.
 */
public interface HAConstants {

    /** the server roles, indexed by the number stored for them */
    String[] SERVER_ROLE_STRING_ARRAY = { "ACTIVE", "STANDBY" };
}
