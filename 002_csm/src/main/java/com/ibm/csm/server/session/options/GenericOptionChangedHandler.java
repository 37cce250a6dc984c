package com.ibm.csm.server.session.options;

import java.util.Map;

import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.session.OptionsChangedHandler;
import com.ibm.csm.server.session.statesmgr.StateMgr;

/**
 * The handler of every option that needs no work of its own beyond being stored.
 */
public class GenericOptionChangedHandler extends OptionsChangedHandler {

    public GenericOptionChangedHandler(StateMgr session, Map<String, Options> originalOptions) {
        super(session, originalOptions);
    }

    @Override
    public CmdResult changeOptions(Options newOptions) {
        return new CmdResult("IWNR1228I", new String[] {});
    }
}
