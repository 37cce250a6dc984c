package com.ibm.storage.ess.ni.application.resource;

import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;

import java.util.List;

/**
 * One system event that stands for many of the same kind raised by one bulk operation, such as
 * the relationships of one FlashCopy or PPRC establish; the single events can be had from it.
 */
public interface NIGroupedSystemEvent extends NISystemEvent {
    NIESSID getESSID();

    Object getParameter(int index);

    /** How many single events the group stands for. */
    int getSubEvtNum();

    /** The single events, with IDs following the group's own. */
    List getSubSystemEvents() throws NIUnsupportedException;
}
