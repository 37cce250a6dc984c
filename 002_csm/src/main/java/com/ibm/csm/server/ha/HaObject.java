package com.ibm.csm.server.ha;

import java.io.Serializable;

/**
 * An object that HA servers send to each other over their connection.
 */
public interface HaObject extends Serializable
{
}
