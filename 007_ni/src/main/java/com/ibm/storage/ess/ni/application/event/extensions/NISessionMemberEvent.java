package com.ibm.storage.ess.ni.application.event.extensions;

/**
 * The sESSion member event.
 */
public interface NISessionMemberEvent extends NISessionEvent {
    /** One bit for each member volume the event is about. */
    byte[] getBitmap();
}
