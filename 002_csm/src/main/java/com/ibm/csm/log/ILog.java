/*
 * Declares the logging calls a component makes. Each call except isDebug first takes the calling
 * object and method name, then the text, message key, parameters, command result, throwable or
 * return value to record; entry and exit come in matching overloads.
 */
package com.ibm.csm.log;

import com.ibm.csm.common.results.CmdResult;

/**
 * The logging calls that a component makes, whatever loggers stand behind them.
 */
public interface ILog {

    void debug(Object obj, String method, String text);

    void entry(Object obj, String method);

    void entry(Object obj, String method, String parm);

    void entry(Object obj, String method, Object[] parms);

    void error(Object obj, String method, String text);

    void exception(Object obj, String method, Throwable throwable);

    void exit(Object obj, String method);

    void exit(Object obj, String method, Object returnValue);

    void fatal(Object obj, String method, String text);

    void info(Object obj, String method, String text);

    /**
     * Unlike the other calls, keyEvent also takes the name of the session the event concerns.
     */
    void keyEvent(Object obj, String method, String text, String sessionName);

    void message(Object obj, String method, String msgKey);

    void message(Object obj, String method, String msgKey, String[] inserts);

    void message(Object obj, String method, CmdResult cmdResult);

    void trace(Object obj, String method, String text);

    void trace(Object obj, String method, String text, String[] infoLines);

    void warning(Object obj, String method, String text);

    boolean isDebug();
}
