package com.ibm.csm.common.policy;

/**
 * Ends the step unless the named option of the session is set as given; a missing option counts as
 * not set.
 */
public class CheckBinarySessionOptionAction extends Action {

    private static final long serialVersionUID = 1L;

    private final String optionName;
    private final boolean checkForBoolean;

    public CheckBinarySessionOptionAction(String optionName, boolean checkForBoolean) {
        this.optionName = optionName;
        this.checkForBoolean = checkForBoolean;
    }

    public String getOptionName() {
        return optionName;
    }

    public boolean isCheckForBoolean() {
        return checkForBoolean;
    }
}
