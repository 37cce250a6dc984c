package com.ibm.csm.server.session.driver.iface;

import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.session.ControlException;

/**
 * Continuous copy commands of a multiple metro driver.
 */
public interface MMInterface
{
    /**
     * Type name string for the continuous copy commands in this interface.
     */
    public static final String typeString = "Continuous";

    /**
     * Starts the continuous copy.
     * @param hwFlags the command flags
     * @param IwnState the state of the pairs
     */
    public CmdResult[] start(CmdFlags hwFlags, String IwnState)  throws ControlException;


    /**
     * Stops the continuous copy.
     * @param hwFlags the command flags
     * @param IwnState the state of the pairs
     * @throws ControlException
     */
    public CmdResult[] stop(CmdFlags hwFlags, String IwnState) throws ControlException;


    public CmdResult[] terminate(CmdFlags hwFlags, String IwnState) throws ControlException;


    /**
     * Like start and stop, each command takes the command flags and the current pair state string,
     * returns an array of results and may throw ControlException.
     */
    public CmdResult[] freeze(CmdFlags hwFlags, String IwnState) throws ControlException;

    public CmdResult[] thaw(CmdFlags hwFlags, String IwnState) throws ControlException;


    public CmdResult[] recover(CmdFlags hwFlags, String IwnState) throws ControlException;


    public CmdResult[] preterminate(CmdFlags hwFlags, String IwnState) throws ControlException;
}
