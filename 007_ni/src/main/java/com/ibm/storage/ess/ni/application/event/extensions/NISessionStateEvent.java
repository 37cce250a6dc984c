package com.ibm.storage.ess.ni.application.event.extensions;

/**
 * The sESSion state event.
 */
public interface NISessionStateEvent extends NISessionEvent {
}
