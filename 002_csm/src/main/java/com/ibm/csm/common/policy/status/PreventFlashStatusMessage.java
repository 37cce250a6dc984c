package com.ibm.csm.common.policy.status;

/**
 * The practice volumes of the role pair are not flashed again, as the prevent-reflash option asks.
 */
public class PreventFlashStatusMessage extends StatusMessage {

    private static final long serialVersionUID = 1L;

    public static final String MSG_KEY = "IWNR1340W";

    public static final String ID = "PreventFlashMessage";

    public PreventFlashStatusMessage(String sessionName, String rolePairName) {
        super(ID, rolePairName, MSG_KEY, rolePairName, sessionName);
        setSessionName(sessionName);
    }
}
