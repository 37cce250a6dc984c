package com.ibm.storage.ess.ni.application.event;

import java.io.Serializable;

/**
 * Something that happened in the storage system or to the connection, delivered to the listeners
 * of the event service.
 */
public interface NIEvent extends Serializable {
}
