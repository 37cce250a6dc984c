/*
 * Holds the commands a session accepts as UserCommand objects, and derives from them both the list
 * of names and the test by name. The setter keeps the array non-null, so both readers work on an
 * empty array when nothing was set.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.policy.UserCommand;
import com.ibm.csm.common.results.CmdResult;

import java.util.Date;

/**
 * The commands a session accepts in its current state.
 */
public class AvailableCmds extends CmdResult {

    private static final long serialVersionUID = 1L;

    private UserCommand[] availCmdObjs = new UserCommand[0];

    public AvailableCmds() {
    }

    public AvailableCmds(String msgKey, String[] inserts, Date baseDate) {
        super(msgKey, inserts, baseDate);
    }

    public UserCommand[] getAvailCmdObects() {
        return availCmdObjs;
    }

    public void setAvailCmdObjs(UserCommand[] availCmdObjs) {
        // A null argument becomes an empty array; any other array is stored as given, not copied.
        this.availCmdObjs = availCmdObjs == null ? new UserCommand[0] : availCmdObjs;
    }

    /**
     * @return the names of the commands
     */
    public String[] getAvailCmds() {
        String[] names = new String[availCmdObjs.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = availCmdObjs[i].getName();
        }
        return names;
    }

    /**
     * @return whether a command of that name is available
     */
    public boolean containsCommand(String name) {
        // Linear scan with an exact, case-sensitive match; with commands Start and Stop, "stop"
        // gives false.
        for (UserCommand cmd : availCmdObjs) {
            if (cmd.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
