package com.ibm.csm.server.ha.msg;

import com.ibm.csm.server.ha.HaObject;

/**
 * An HA control message, as opposed to database, mapping or host commands.
 */
public interface HaMsg extends HaObject
{
}
