package com.ibm.csm.common.results;

import java.util.Date;

/**
 * A message that asks the user to confirm a command before it runs. The prompt type says which
 * answers the user gets: 0 yes/no, 1 ok, 2 cancel, 3 yes/no with an alert.
 */
public class CmdPrompt extends CmdResult {

    private static final long serialVersionUID = 1L;

    private final int promptType;

    public CmdPrompt(String msgKey, String[] inserts, Date baseDate, int promptType) {
        super(msgKey, inserts, baseDate);
        this.promptType = promptType;
    }

    public int getPromptType() {
        return promptType;
    }
}
