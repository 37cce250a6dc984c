package com.ibm.csm.common.communication;

/**
 * Marker of the client-side listeners for {@link CSMEvent}s.
 */
public interface CSMListener {
}
