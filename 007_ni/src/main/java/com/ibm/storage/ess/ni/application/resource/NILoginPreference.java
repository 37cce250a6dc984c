package com.ibm.storage.ess.ni.application.resource;

import java.io.Serializable;

/**
 * The message shown to users when they log in.
 */
public interface NILoginPreference extends Serializable {
}
