package com.ibm.storage.mdm.cli.rm;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.api.ServiceHelper;
import com.ibm.storage.common.meta.client.MetaMethod;
import com.ibm.storage.common.meta.client.MetaProcessException;

import java.util.ResourceBundle;

/**
 * Base of the handlers of one CLI class (such as RM_Mkuser): the host calls the handler's method
 * named like the command with the parsed MetaMethod, and prints the MetaProcessException that
 * carries its outcome.
 */
public class RmMetaClassHandler {

    protected static ResourceBundle s_cliMessages = ResourceBundle.getBundle(RmGlobal.CLI_MESSAGES);

    private final String metaClassName;

    public RmMetaClassHandler(String metaClassName) {
        this.metaClassName = metaClassName;
    }

    public String getMetaClassName() {
        return metaClassName;
    }

    protected RmGlobal getRmGlobal() {
        return RmGlobal.getGlobal();
    }

    /** @return the error of the CLI message with that key, filled with the inserts */
    protected MetaProcessException getRmCliMetaProcessException(MetaMethod mm, String msgKey, Object[] inserts) {
        return RmGlobal.getRmCliMetaProcessException(mm, msgKey, inserts);
    }

    protected MetaProcessException getRmCliMetaProcessExceptionLocal(MetaMethod mm, String msgKey, Object[] inserts) {
        return getRmCliMetaProcessException(mm, msgKey, inserts);
    }

    /**
     * @return the outcome of the server's result: its message and the messages appended to it, each
     *         in the text of its key's bundle, an error when the result is one
     */
    protected MetaProcessException getRmMetaProcessException(MetaMethod mm, CmdResult result) {
        if (result == null) {
            return new MetaProcessException("", false);
        }
        StringBuilder text = new StringBuilder(result.toString(ServiceHelper.getProviderName(result.getMsgKey())));
        if (result instanceof RMCmdResult && ((RMCmdResult) result).getResults() != null) {
            for (CmdResult appended : ((RMCmdResult) result).getResults()) {
                text.append(System.lineSeparator()).append(appended.toString(ServiceHelper.getProviderName(appended.getMsgKey())));
            }
        }
        return new MetaProcessException(text.toString(), result.isError());
    }

    protected MetaProcessException getRmMetaProcessExceptionLocal(MetaMethod mm, CmdResult result) {
        return getRmMetaProcessException(mm, result);
    }

    protected boolean isYesValue(String value) {
        return value != null && (value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("Yes")
                || value.equalsIgnoreCase(RmGlobal.getProperty("YES")));
    }

    protected boolean isNoValue(String value) {
        return value != null && (value.equalsIgnoreCase("N") || value.equalsIgnoreCase("No")
                || value.equalsIgnoreCase(RmGlobal.getProperty("NO")));
    }
}
