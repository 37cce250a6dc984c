package com.ibm.csm.common.policy.status;

import com.ibm.csm.common.events.DualControlEvent;
import com.ibm.csm.common.policy.CommandAction;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.policy.flags.CmdFlags;

/**
 * Builds the status messages that show while a command, HyperSwap action or dual control request
 * is pending.
 */
public class StatusMessageFactory {

    /** The ID of the message that shows a dual control request waiting for approval. */
    public static final String DUAL_CONTROL_ID = "DualControlEventMessage";

    static final String DUAL_CONTROL_KEY = "IWNR1331W";
    static final String COMMAND_RUNNING_KEY = "IWNR1355I";
    static final String HYPERSWAP_RUNNING_KEY = "IWNR1354I";

    private StatusMessageFactory() {
    }

    /**
     * @return the message shown on the role pair while the command runs, or null for a command
     *         that has no sequence
     */
    public static StatusMessage getStatusMessage(CommandAction action, CmdFlags flags) {
        if (action == null || action.getSequenceName() == null) {
            return null;
        }
        return new StatusMessage(action.getSequenceName(), COMMAND_RUNNING_KEY,
                new String[] {action.getCmdName(), action.getSequenceName()});
    }

    /** @return the message shown on the role pair while the HyperSwap action runs, or null */
    public static StatusMessage getHyperswapStatusMessge(HyperswapAction action, String sessionName) {
        if (action == null || action.getSequenceName() == null) {
            return null;
        }
        StatusMessage msg = new StatusMessage(action.getSequenceName(), HYPERSWAP_RUNNING_KEY,
                new String[] {action.getName(), action.getSequenceName(), sessionName});
        msg.setSessionName(sessionName);
        return msg;
    }

    /** @return the message shown on the session while the request waits for approval */
    public static StatusMessage getDualControlStatusMessge(DualControlEvent event, String sessionName) {
        StatusMessage msg = new StatusMessage(DUAL_CONTROL_ID, null, DUAL_CONTROL_KEY,
                String.valueOf(event.getType()), sessionName, event.getRequestingUser(), String.valueOf(event.getId()));
        msg.setSessionName(sessionName);
        return msg;
    }
}
