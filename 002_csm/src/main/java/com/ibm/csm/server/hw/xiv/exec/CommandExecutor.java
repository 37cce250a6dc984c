package com.ibm.csm.server.hw.xiv.exec;

import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.replication.hw.xiv.XIVException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Runs one XIV command for an argument and turns its answer, or its exception, into a CommandResult.
 *
 * @param <T> the argument the command is run for
 */
public abstract class CommandExecutor<T> {

    protected final XIVHardwareClient hardwareClient;

    /** The message used when the box rejects the command. */
    protected final String cmdFailedMsgID;

    protected CommandExecutor(XIVHardwareClient hardwareClient, String cmdFailedMsgID) {
        this.hardwareClient = hardwareClient;
        this.cmdFailedMsgID = cmdFailedMsgID;
    }

    public CommandResult execute(T arg) {
        try {
            return processResults(executeCommand(arg), cmdFailedMsgID, arg);
        } catch (XIVException e) {
            return hardwareClient.handleXIVException(e, cmdFailedMsgID);
        }
    }

    /**
     * Runs the command for each argument in turn. The overall result holds one result per argument,
     * in order, and carries IWNH1001E when any of them failed.
     */
    public CommandResult execute(Collection<T> args) {
        CommandResult theOverallResult = new CommandResult();
        ArrayList<CommandResult> results = new ArrayList<CommandResult>(args.size());
        for (T arg : args) {
            CommandResult result = execute(arg);
            if (!result.isSuccessful())
                theOverallResult.setMsgKey("IWNH1001E");
            results.add(result);
        }
        theOverallResult.setTheResults(results.toArray(new CommandResult[results.size()]));
        return theOverallResult;
    }

    /**
     * @return the box's answer to the command
     */
    protected abstract String executeCommand(T arg) throws XIVException;

    protected CommandResult processResults(String result, String cmdFailedMsgID, T arg) {
        return hardwareClient.processResults(result, cmdFailedMsgID);
    }
}
