package com.ibm.csm.server.log;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.events.LogEvent;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.HSIBCmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.log.db.DB;
import com.ibm.csm.server.log.db.LogDB;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.ThreadServiceNotFoundException;
import com.ibm.csm.util.thread.Work;
import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.jzos.MvsConsole;
import com.ibm.jzos.WtoMessage;
import com.ibm.log.Level;

import java.util.HashSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * MessageLogger records events in the server's log. It provides
 * a simple API to log messages to a console and to the database.
 * 
 */
public class MessageLogger extends Logger {

    /**
     * The singleton instance of the MessageLogger.
     */
    public static MessageLogger log = new MessageLogger();

    /**
     * Entries waiting for their database write. They are added by callers and drained by at most
     * one MessageLoggerHelper at a time, or by a caller whose helper could not be scheduled.
     */
    private ConcurrentLinkedQueue<MessageLogEntry> messages =
        new ConcurrentLinkedQueue<MessageLogEntry>();

    /**
     * This flag is true while a helper is scheduled or draining the queue. Only the caller whose
     * compareAndSet moves it from false to true may schedule a helper, so at most one helper is
     * pending at a time.
     */
    private AtomicBoolean isMessageLoggerHelperInThreadPool = new AtomicBoolean(false);

    /**
     * This is evaluated once, when the singleton is built, and is not rechecked per message.
     */
    private boolean isRunningOnZOS = ZOSUtility.isOperatingSystemzOS();

    /**
     * excemptionTable is declared further down the class, but field initializers run before this
     * constructor body, so the set already exists when buildExemptionTable fills it.
     */
    protected MessageLogger() {
        super("MsgLogger");
        buildExemptionTable();
    }

    public String getPropertyQualifier() {
        return "message.file";
    }

    /**
     * Called to write a Message to the message log.
     * @param obj
     *            object that is logging message.
     * @param method
     *            method from which the trace message originated.
     * @param msgKey
     *            Message key of the message, eg IWNR1234E
     */
    public void message(Object obj, String method, String msgKey) {
        message(obj, method, new CmdResult(msgKey, new String[0]));
    }

    /**
     * Called to write a Message to the message log.
     * @param obj
     *            object that is logging message.
     * @param method
     *            method from which the trace message originated.
     * @param msgKey
     *            Message key of the message, eg IWNR1234E
     * @param inserts
     *            Message inserts to replace in the message text.
     */
    public void message(Object obj, String method, String msgKey, String[] inserts) {
        message(obj, method, new CmdResult(msgKey, inserts));
    }

    /**
     * Called to write a Message to the message log.
     * @param obj
     *            object that is logging the message.
     * @param method
     *            method from which the trace message originated.
     * @param cmdResult
     *            The CmdResult with the id and inserts.
     */
    public void message(Object obj, String method, CmdResult cmdResult) {
        message(obj, method, cmdResult, -1);
    }

    /**
     * Called to write a Message to the message log.
     * @param obj
     *            object that is logging the message.
     * @param method
     *            method from which the trace message originated.
     * @param cmdResult
     *            The CmdResult with the id and inserts.
     * @param parentID
     *            The parent messages ID in the total result set.
     */
    public void message(Object obj, String method, CmdResult cmdResult, long parentID) {
        message(obj, method, cmdResult, parentID, getCurrentUser(), -1);
    }

    /**
     * Called to record a Message
     * @param obj
     *            object that is being logged.
     * @param method
     *            method from which the trace message originated.
     * @param cmdResult
     *            The CmdResult with the id and inserts.
     * @param taskid
     *            The id associated with the task message.
     */
    public void record(Object obj, String method, CmdResult cmdResult, int taskid) {
        message(obj, method, cmdResult, -1, getCurrentUser(), taskid);
    }
    
    /**
     * Called to write a Message to the message log.
     * @param obj
     *            object that is logging the message.
     * @param method
     *            method from which the trace message originated.
     * @param cmdResult
     *            The CmdResult with the id and inserts.
     * @param parentID
     *            The parent messages ID in the total result set.
     * @param taskid
     *            The id associated with the task message.
     */
    public void recordTaskMessage(Object obj, String method, CmdResult cmdResult, 
                            long parentID, int taskid) {
        message(obj, method, cmdResult, parentID, getCurrentUser(), taskid);
    }
    
    /**
     * Called to write a Message to the trace and message log.
     * @param obj
     *            object that is logging the message.
     * @param method
     *            method from which the trace message originated.
     * @param cmdResult
     *            The CmdResult with the id and inserts.
     * @param parentID
     *            The parent messages ID in the total result set.
     * @param user
     *            The current user logged on.
     * @param taskid
     *            The id associated with the task message.
     */
    protected void message(Object obj, String method, CmdResult cmdResult,
                           long parentID, String user, int taskid) {
        // A null result or a null key is rejected with an exception rather than ignored.
        if (cmdResult == null || cmdResult.getMsgKey() == null) {
            throw new IllegalArgumentException(
                    "The CmdResult was null or the message key was not set.");
        }

        // Keys that do not start with IWN produce a warning and are dropped. They go neither to
        // the file nor to the database.
        if (!cmdResult.getMsgKey().matches("IWN.*")) {
            TraceLogger.log.warning(this, "message", "Invalid message ID detected");
            return;
        }

        // check for child messages in the result
        final CmdResult[] children = getChildrenOfCmdResult(cmdResult);
        // This stays 0 when the result type carries no children, and children stays null.
        int numChildren = 0;
        if (children != null) {
            numChildren = children.length;
        }

        // log messages to the file
        traceLogMessage(obj, method, cmdResult);

        // attempt to store the message in the database
        recordLogMessage(obj, method, cmdResult, parentID, numChildren, children, user, taskid);
    }

    /**
     * Collects the children CmdResult objects (if any exist) of the CmdResult.
     * @param cmdResult
     *            The CmdResult with the id and inserts.
     * @return The CmdResult array of children.
     */
    private CmdResult[] getChildrenOfCmdResult(CmdResult cmdResult) {

        // Only these three result types carry child results. Any other CmdResult is logged as a
        // leaf.
        if (cmdResult instanceof RMCmdResult) {
            RMCmdResult rmCmdResult = (RMCmdResult) cmdResult;
            return rmCmdResult.getResults();
        } else if (cmdResult instanceof ElementCatalogResult) {
            final ElementCatalogResult ecr = (ElementCatalogResult) cmdResult;
            return ecr.getECresults();
        } else if (cmdResult instanceof CommandResult) {
            final CommandResult cmdr = (CommandResult) cmdResult;
            return cmdr.getTheResults();
        }

        return null;
    }

    /**
     * Writes the message to the log file
     * @param obj
     *            object that is logging message.
     * @param method
     *            method from which the trace message originated.
     * @param cmdResult
     *            The CmdResult with the id and inserts.
     */
    private void traceLogMessage(Object obj, String method, CmdResult cmdResult) {
        // Exempt keys are skipped here and again in recordLogMessage. Such messages reach neither
        // the file, the database nor the console.
        if (excemptionTable.contains(cmdResult.getMsgKey())) {
            return; // do not insert certain message types into trace
        }
        // Throwable is caught so that a failing log file never propagates into the code that is
        // logging.
        try {
            logger.message(Level.INFO, obj, method, cmdResult.getMsgKey(),
            		RMUtil.insertDateWithMillis(cmdResult.getInserts(), cmdResult.getBaseDate()));
        } catch (Throwable e) {
            // Trace logger failure shouldn't end the VM
            RMLog.log.error(this, "recordLogMessage", "Problems with the messages log file.");
            RMLog.log.exception(this, "recordLogMessage", e);
        }

    }

    /**
     * This inner class stores information about a log message to be written to
     * the db.
     */
    private class MessageLogEntry {

        /**
         * All fields are captured on the caller's thread when the entry is queued. The row then
         * carries the caller's user even when a pool thread writes it.
         */
        private final String user;
        private final CmdResult cmdResult;
        private final long parentID;
        private final int numChildren;
        private final Object obj;
        private final String method;
        private CmdResult[] children;
        private final int taskid;

        /**
         * @param user
         *            the user to whom the log message pertains
         * @param cmdResult
         *            The msg to be logged.
         * @param parentID
         *            The id associated with the parent message.
         * @param numChildren
         *            The number of children.
         * @param obj
         *            The object recording the message.
         * @param method
         *            The method recording the message.
         * @param children
         *            The CmdResult among the children.
         * @param taskid
         *            The id associated with the task message.
         */
        private MessageLogEntry(String user,
                                CmdResult cmdResult,
                                long parentID,
                                int numChildren,
                                Object obj,
                                String method,
                                CmdResult[] children,
                                int taskid) {
            this.user = user;
            this.cmdResult = cmdResult;
            this.parentID = parentID;
            this.numChildren = numChildren;
            this.obj = obj;
            this.method = method;
            this.children = children;
            this.taskid = taskid;
        }

        /**
         * This method attempts to write the saved message command result to
         * the database and also post a log event to the EventService for top
         * level messages. Child messages are logged afterwards.
         */
        protected void sendLogMessageToDB() {

            // Only these three result types carry a session. For any other type the row is stored
            // with a null session name.
            String sessionName = null;
            if (cmdResult instanceof RMCmdResult) {
                RMCmdResult rmcr = (RMCmdResult) cmdResult;
                sessionName = rmcr.getSession();
            }
            else if (cmdResult instanceof HSIBCmdResult) {
                HSIBCmdResult hsibcr = (HSIBCmdResult) cmdResult;
                sessionName = hsibcr.getSession();
            }
            else if (cmdResult instanceof StatusMessage) {
                StatusMessage sm = (StatusMessage) cmdResult;
                sessionName = sm.getSessionName();
            }

            // insert the message into the db
            try {
                // The returned id becomes the parent id of the children. A value of -1 is taken to
                // mean no row was stored.
                long id = getLogDB().insertMessage(parentID,
                                                   cmdResult.getMsgKey(),
                                                   cmdResult.getResultType(),
                                                   cmdResult.getInserts(),
                                                   cmdResult.getBaseDate(),
                                                   user,
                                                   sessionName,
                                                   taskid);

                // Only top-level messages, those with parentID -1, raise a LogEvent. Children
                // reach listeners only through the numChildren count in the parent's event.
                if (parentID == -1) {
                    // post a log event for top level messages
                    LogEvent logEvent =
                        new LogEvent(id,
                                     parentID,
                                     cmdResult.getMsgKey(),
                                     cmdResult.getResultType(),
                                     cmdResult.getInserts(),
                                     cmdResult.getBaseDate(),
                                     user,
                                     sessionName,
                                     numChildren);
                    EventService.postEvent(logEvent);
                }

                // save the logging result for all remaining children
                if (id != -1 && children != null) {
                    // Each child re-enters message() with the parent's new id. It is traced and
                    // queued like any other message, and grandchildren recurse the same way.
                    // Because its parentID is never -1, a child posts no event and is not echoed
                    // to the console.
                    for (int i = 0; i < numChildren; i++) {
                        if (children[i] != null && children[i].getMsgKey() != null) {
                            message(obj, method, children[i], id, user, taskid);
                        }
                    }
                }
            }
            catch (Throwable t) {
                // DB logging failure shouldn't end the VM
                RMLog.log.error(this,
                                "sendLogMessageToDB",
                                "Problems with the messages database.");
                // A failed insert or event post ends this entry. Its children are then never
                // queued.
                RMLog.log.exception(this, "sendLogMessageToDB", t);
            }
        }

    }

    /**
     * Queues the message for writing to the DB and echoes top level messages
     * to the z/OS console.
     * @param obj
     *            object that is logging message.
     * @param method
     *            method from which the trace message originated.
     * @param cmdResult
     *            The CmdResult with the id and inserts.
     * @param parentID
     *            The id associated with the parent message.
     * @param numChildren
     *            The number of children.
     * @param children
     *            The children of the message.
     * @param user
     *            The user performing the operation.
     * @param taskid
     *            The id associated with the task message.
     */
    private void recordLogMessage(Object obj, String method, CmdResult cmdResult, long parentID,
                                  int numChildren, CmdResult[] children, String user, int taskid) {
        // Returning here also skips the console echo below, so exempt messages never reach the
        // z/OS console.
        if (excemptionTable.contains(cmdResult.getMsgKey())) {
            return; // do not insert certain message types into messages DB
        }

        MessageLogEntry entry =
            new MessageLogEntry(user, cmdResult, parentID, numChildren, obj, method, children, taskid);

        // put this message in queue then start the helper thread
        messages.add(entry);

        // Try getting the MessageLoggerHelper to handle the messages
        if (isMessageLoggerHelperInThreadPool.compareAndSet(false, true)) {
            // When no helper can be scheduled, this thread writes its own entry. remove() succeeds
            // only if no helper has already polled the entry, so it is written exactly once.
            if (!addMessageLoggerHelperToThreadPool()) {
                try {
                    if (messages.remove(entry)) { // this thread must handle sending
                        // the log message to the db.
                        entry.sendLogMessageToDB();
                    }
                } finally {
                    isMessageLoggerHelperInThreadPool.set(false);
                }
            }
        }
            
        // echo top level messages to the z/OS console
        if (parentID == -1) {
            // The echo happens whether or not the database write succeeds, and it can happen
            // before the write if the write is queued.
            logToSystemOut(cmdResult);
        }
    }

    /**
     * Writes a top-level message to the z/OS operator console through a WTO. Any failure is logged
     * and not rethrown.
     */
    protected void logToSystemOut(CmdResult cmdResult) {
        final String METHOD = "logToSystemOut";

        if (shouldLogMessageToStdOut(cmdResult)) {
            // Read on every call. When true, an RMCmdResult's text includes its child results.
            boolean includeChildMessages =
                CSMConfiguration.get("com.ibm.csm.zconsole.logging.includechildren",
                                     false);
            try {
                // for an RMCmdResult the child results are optionally
                // included in the console message.
                if (cmdResult instanceof RMCmdResult) {
                    RMCmdResult rmresult = (RMCmdResult) cmdResult;
                    MvsConsole.wto(new WtoMessage(rmresult.toString(includeChildMessages)));
                } else {
                    MvsConsole.wto(new WtoMessage(cmdResult.toString()));
                }
            } catch (Throwable t) {
                exception(this, METHOD, t);
            }
        }

    }

    /**
     * Returns true only on z/OS, for IWNR keys that are not excluded, when the level is "all", or
     * "error" and the message is a warning or error. For example, with level "error" an
     * informational IWNR message returns false. The default "none" disables the echo. The level
     * compare ignores case.
     */
    protected boolean shouldLogMessageToStdOut(CmdResult cmdResult) {
        String logLevel =
            CSMConfiguration.get("com.ibm.csm.zconsole.logging", "none");

        if (isRunningOnZOS &&
            cmdResult.getMsgKey().startsWith("IWNR") &&
            !isMsgExcludedFromLogging(cmdResult)) {
            if ("all".equalsIgnoreCase(logLevel) ||
                ("error".equalsIgnoreCase(logLevel) && cmdResult.isWarningOrError())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The excluded list is comma separated. Entries are trimmed and compared ignoring case, so
     * "IWNR1000I, iwnr2000e" excludes both keys.
     */
    protected boolean isMsgExcludedFromLogging(CmdResult cmdResult) {
        final String excludedMsgs =
            CSMConfiguration.get("com.ibm.csm.zconsole.logging.excludedmsgs", "");
        final String[] msgsToCheck = excludedMsgs.split(",");
        for (String msg : msgsToCheck) {
            if (cmdResult.getMsgKey() != null && msg != null &&
                cmdResult.getMsgKey().equalsIgnoreCase(msg.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the current user if possible.
     * @return the current user or null if it can't be retrieved.
     */
    protected String getCurrentUser() {
        String user = null;
        CSMPrincipal currentUser = null;
        
        try {
            currentUser = CSMAccessController.getCurrentUser();
            if (currentUser != null) {
                user = currentUser.getName();
            }
        } catch (Throwable e) {
            // do nothing
        }
        return user;
    }
    
    /**
     * Factory method for the LogDB object, looked up on every call.
     * @return the log database wrapper.
     */
    protected LogDB getLogDB() {
        // This is not cached. Each database write looks up the datasource again.
        return LogDB.getLogDB(DB.getDB().getDatasource());
    }

    /**
     * List of message id's to exclude from the message log.
     */
    private HashSet<String> excemptionTable = new HashSet<String>(100);

    /**
     * Build the list of excluded message id's
     */
    private void buildExemptionTable() {
        excemptionTable.add("IWNR1598E");
        excemptionTable.add("IWNR1504I");
        excemptionTable.add("IWNR1062I");
        excemptionTable.add("IWNR1064E");
        excemptionTable.add("IWNR1500I");
        excemptionTable.add("IWNR1502E");
        excemptionTable.add("IWNR1503E");
        excemptionTable.add("IWNR1504I");
        excemptionTable.add("IWNR1505I");
        excemptionTable.add("IWNR1508I");
        excemptionTable.add("IWNR1509E");
        excemptionTable.add("IWNR1510E");
        excemptionTable.add("IWNR1511E");
        excemptionTable.add("IWNR1512E");
        excemptionTable.add("IWNR1517I");
        excemptionTable.add("IWNR1520E");
        excemptionTable.add("IWNR1526E");
        excemptionTable.add("IWNR1527E");
        excemptionTable.add("IWNR1528I");
        excemptionTable.add("IWNR1529E");
        excemptionTable.add("IWNR1530I");
        excemptionTable.add("IWNR1532E");
        excemptionTable.add("IWNR1533E");
        excemptionTable.add("IWNR1534I");
        excemptionTable.add("IWNR1536E");
        excemptionTable.add("IWNR1537E");
        excemptionTable.add("IWNR1538E");
        excemptionTable.add("IWNR1541E");
        excemptionTable.add("IWNR1542E");
        excemptionTable.add("IWNR1550I");
        excemptionTable.add("IWNR1552E");
        excemptionTable.add("IWNR1554E");
        excemptionTable.add("IWNR1556E");
        excemptionTable.add("IWNR1563I");
        excemptionTable.add("IWNR1564E");
        excemptionTable.add("IWNR1565E");
        excemptionTable.add("IWNR1566E");
        excemptionTable.add("IWNR1567I");
        excemptionTable.add("IWNR1568E");
        excemptionTable.add("IWNR1569E");
        excemptionTable.add("IWNR1570E");
        excemptionTable.add("IWNR1571I");
        excemptionTable.add("IWNR1572E");
        excemptionTable.add("IWNR1573E");
        excemptionTable.add("IWNR1574E");
        excemptionTable.add("IWNR1575I");
        excemptionTable.add("IWNR1577E");
        excemptionTable.add("IWNR1576E");
        excemptionTable.add("IWNR1578E");
        excemptionTable.add("IWNR1579I");
        excemptionTable.add("IWNR1580I");
        excemptionTable.add("IWNR1581E");
        excemptionTable.add("IWNR1582E");
        excemptionTable.add("IWNR1583E");
        excemptionTable.add("IWNR1584W");
        excemptionTable.add("IWNR1585I");
        excemptionTable.add("IWNR1586E");
        excemptionTable.add("IWNR1902E");
        excemptionTable.add("IWNR3048I");
        excemptionTable.add("IWNR3100I");
        excemptionTable.add("IWNR3101E");
        excemptionTable.add("IWNR3110W");
        excemptionTable.add("IWNR3111W");
        excemptionTable.add("IWNR3113W");
        excemptionTable.add("IWNR3112W");
        excemptionTable.add("IWNR3114W");
        excemptionTable.add("IWNR3115W");

        excemptionTable.add("IWNR1104I");
        excemptionTable.add("IWNR1105E");
        excemptionTable.add("IWNR1106E");
        excemptionTable.add("IWNR1107E");
        
        excemptionTable.add("IWNR1588I");
        excemptionTable.add("IWNR1589E");
        excemptionTable.add("IWNR1591E");
    }

    /**
     * A helper class which write all the CSM messages from the message cache
     * queue into the DB.
     * 
     * This is run by the work manager and is only consuming a single thread at
     * a time.
     */
    private class MessageLoggerHelper implements Work {

        /**
         * Drains the message queue, then reschedules itself once if new
         * messages arrived in the meantime.
         */
        public void work() {
            // The flag is cleared before the queue is checked again. An entry added while this
            // drain was finishing, whose caller lost the compareAndSet, would otherwise stay
            // queued with no helper to write it.
            try {
                processQueue();
            } finally {
                isMessageLoggerHelperInThreadPool.set(false);
                // If the queue is not empty and the thread helper is not
                // already back
                // in the thread pool, then run it again, until the queue is empty
                // or a helper has been scheduled.
                while (!messages.isEmpty() && 
                    isMessageLoggerHelperInThreadPool.compareAndSet(false, true)) {
                    // if the helper cannot be rescheduled, drain the queue
                    // in this thread
                    if(! addMessageLoggerHelperToThreadPool()) {
                        // When rescheduling fails, this pool thread drains the queue itself and
                        // then clears the flag.
                        try {
                            processQueue();
                        } finally {
                            isMessageLoggerHelperInThreadPool.set(false);
                        }
                    }
                }
            }
        }

        /**
         * poll() may still return null after isEmpty() was false, because a caller's fallback can
         * remove an entry concurrently. Hence the null check.
         */
        private void processQueue() {
            while (!messages.isEmpty()) {
                MessageLogEntry entry = messages.poll();
                if(null != entry) {
                    entry.sendLogMessageToDB();
                }
            }
        }
    }

    /**
     * Add a helper thread to the pool if we have messages in the queue but no
     * thread to save them.
     * 
     * @return true if we added (scheduled to run) a task to the pool,
     *         false otherwise
     */
    private boolean addMessageLoggerHelperToThreadPool() {
        // Only these two exceptions are turned into a false return. Any other exception from the
        // lookup or addWork propagates to the caller.
        try {
            ThreadService ts = ThreadService.getThreadService("CSMSEC");
            ts.addWork(new MessageLoggerHelper());
            return true;
        }
        catch (ThreadServiceNotFoundException e) {
            exception(this, "<init>", e);
        } catch (RejectedExecutionException ree) {
            exception(this, "<addMessageLoggerHelperToThreadPool>", ree);
        }
        return false;
    }

}
