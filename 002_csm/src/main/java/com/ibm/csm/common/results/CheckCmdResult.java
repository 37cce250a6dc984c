/*
 * Describes what a command would do without running it: the prompts the user must confirm, and the
 * session as it would be afterwards. The constructors set the message key, the inserts and the
 * date through CmdResult, and the prompts and the session image are set afterwards. The JSON form
 * adds the prompts to the base map.
 */
package com.ibm.csm.common.results;

import com.ibm.csm.common.results.query.SessionInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * What running a command would do: the prompts the user must confirm, and the image of the session
 * as it would be after the command.
 */
public class CheckCmdResult extends CmdResult {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty and is never null, so callers and buildJSONMap can loop over it without a
     * check.
     */
    private CmdPrompt[] cmdPrompts = new CmdPrompt[0];

    private SessionInfo sessionInfo;

    public CheckCmdResult(String msgKey, String... inserts) {
        super(msgKey, inserts);
    }

    public CheckCmdResult(String msgKey, String[] inserts, Date baseDate) {
        super(msgKey, inserts, baseDate);
    }

    public CmdPrompt[] getCmdPrompts() {
        return cmdPrompts;
    }

    public void setCmdPrompts(CmdPrompt[] cmdPrompts) {
        // A null argument becomes an empty array, which keeps the field from ever being null.
        this.cmdPrompts = cmdPrompts == null ? new CmdPrompt[0] : cmdPrompts;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public void setSessionInfo(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    @Override
    public Map<String, Object> buildJSONMap() {
        Map<String, Object> map = super.buildJSONMap();
        List<Map<String, Object>> prompts = new ArrayList<Map<String, Object>>();
        // Each prompt brings the base CmdResult map (msg, inserts, timestamp, resultType), and
        // promptType is added so the client knows which answers to offer.
        for (CmdPrompt p : cmdPrompts) {
            Map<String, Object> m = p.buildJSONMap();
            m.put("promptType", p.getPromptType());
            prompts.add(m);
        }
        map.put("prompts", prompts);
        return map;
    }
}
