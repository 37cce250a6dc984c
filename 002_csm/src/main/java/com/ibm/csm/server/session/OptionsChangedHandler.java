package com.ibm.csm.server.session;

import java.util.Map;

import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.session.statesmgr.StateMgr;

/**
 * Checks and applies the change of one option of a session. changeOptions is called before the
 * options are stored, changesSaved after.
 */
public abstract class OptionsChangedHandler {

    private final StateMgr session;

    /** the session's options before the change, by option name (with the sequence name for a sequence option) */
    private final Map<String, Options> originalOptions;

    protected OptionsChangedHandler(StateMgr session, Map<String, Options> originalOptions) {
        this.session = session;
        this.originalOptions = originalOptions;
    }

    protected StateMgr getSession() {
        return session;
    }

    protected Map<String, Options> getOriginalOptions() {
        return originalOptions;
    }

    /**
     * @return the result of checking the new option; one that is not successful stops the change
     */
    public abstract CmdResult changeOptions(Options newOptions);

    /**
     * @return the result of applying the stored change, or null when there is nothing to apply
     */
    public CmdResult changesSaved() {
        return null;
    }
}
