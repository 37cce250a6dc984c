package com.ibm.csm.server.session.driver.iface;

import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.session.ControlException;

/**
 * The session commands of the point-in-time (FlashCopy) drivers, as MMInterface is for the
 * continuous ones.
 */
public interface FCInterface
{
    public CmdResult[] start(CmdFlags hwFlags, String IwnState) throws ControlException;

    public CmdResult[] flash(CmdFlags hwFlags, String IwnState) throws ControlException;

    public CmdResult[] terminate(CmdFlags hwFlags, String IwnState) throws ControlException;

    public CmdResult[] thaw(CmdFlags hwFlags, String IwnState) throws ControlException;
}
