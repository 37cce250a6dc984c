package com.ibm.storage.csm.system;

/**
 * Shared by the session model and the request handlers, which implement it.
 */
public interface SessionConstants {
}
