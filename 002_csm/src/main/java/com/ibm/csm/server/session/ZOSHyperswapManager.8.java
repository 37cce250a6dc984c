package com.ibm.csm.server.session;
import com.ibm.csm.common.communication.SessionOverviewEvent;
import com.ibm.csm.common.connections.ZOSIPConnectionDescriptor;
import com.ibm.csm.common.connections.ZOSNativeConnectionDescriptor;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.zos.ZOSConnectionFinder;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler;
import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * Keeps one ZOSHyperswapHandler per ZOSID and answers HSIB and direction queries through it, with
 * two background threads: a PeriodicPinger for HSIB state and a PeriodicPathPinger for FICON
 * channel path queries.
 */
public class ZOSHyperswapManager implements IZOSHyperswapManager, InternalEventListener, CSMComponent, IZOSEventManager {
    private PeriodicPinger pinger = null;
    private PeriodicPathPinger pathPinger = new PeriodicPathPinger();
    private final ZOSShortNameMap shortNameMap = new ZOSShortNameMap();
    private Map<ZOSID, ZOSHyperswapHandler> hyperswapHandlers = new Hashtable<>();

    /**
     * With no copysets, no context is consulted and the answer is whether any z/OS connection
     * exists. Otherwise it depends on the handler for the context's ZOSID.
     */
    public boolean isHsibEnabled(String sessionName, String sequenceName) {
        if (getSessionMgr().getSessionInfo(sessionName).getNumCopysets() == 0) {
            return ZOSUtility.isAnyConnectedTozOS();
        } else {
            final ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);
            return isHsibEnabled(context.getZOSID());
        }
    }

    /**
     * Exceptions from the context lookup are logged, not thrown. Both an exception and a null
     * ZOSID fall back to the any-z/OS-connected check.
     */
    public boolean isHsibEnabledOrZOSConnected(String sessionName, String sequenceName) {
        final String METHOD = "isHsibEnabledOrZOSConnected";
        ZOSID zOSID = null;
        try {
            ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);
            zOSID = context.getZOSID();
            if (null != zOSID) {
                return isHsibEnabled(zOSID);
            }
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
        }
        return ZOSUtility.isAnyConnectedTozOS();
    }

    /**
     * Returns false when no handler is registered for this ZOSID.
     */
    public boolean isHsibEnabled(ZOSID zosid) {
        ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(zosid);
        if (hyperswapHandler == null) {
            return false;
        }
        return hyperswapHandler.isHsibEnabled();
    }

    /**
     * Asks the handler synchronously with its default timeout. Without a handler, dbDirection is
     * returned as is.
     */
    private boolean getHyperswapDirectionFromPLX(String sessionName, String sequenceName, boolean dbDirection) {
        final ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);

        ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(context.getZOSID());
        if (hyperswapHandler != null) {
            return hyperswapHandler.getHyperswapDirectionSync(sessionName, hyperswapHandler.getDefaultTimeout(), dbDirection, sequenceName);
        }
        return dbDirection;
    }

    /**
     * The cached direction belongs to each context and is guarded by its direction lock. The lock
     * is held across both the DB read and the PLX query, so concurrent callers for the same
     * context wait for one reload instead of each running one.
     */
    public boolean getHyperswapDirection(String sessionName, String sequenceName) {
        Log.entry(this, "getHyperswapDirection", "Entry.  sessionName = " + sessionName);
        final ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);

        synchronized (context.getDirectionLock()) {
            Log.debug(this, "getHyperswapDirection", "obtained lock.  sessionName = " + sessionName);

            if (context.isCachedHyperSwapDirectionValid()) {
                Log.exit(this, "getHyperswapDirection", "Exit cached direction = " + context.isHyperswapDirection());
                return context.isHyperswapDirection();
            }

            // Force a reload
            context.setCachedHyperSwapDirectionValid(true);
            // The DB value is handed to the PLX query as its fallback, and it is used unchanged
            // when no handler exists for the context's ZOSID.
            boolean dbDirection = getHyperswapDirectionFromDB(sessionName, sequenceName);
            context.setCachedHyperswapDirection(getHyperswapDirectionFromPLX(sessionName, sequenceName, dbDirection));
            Log.exit(this, "getHyperswapDirection", "Exit direction = " + context.isHyperswapDirection());
            return context.isHyperswapDirection();
        }
    }

    /**
     * A DB failure is logged and treated as direction true.
     */
    private boolean getHyperswapDirectionFromDB(String sessionName, String sequenceName) {
        try {
            return SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
        } catch (CSMDBException e) {
            Log.exception(this, "exception", e);
            return true;
        }
    }

    /**
     * Taking the same lock as getHyperswapDirection means the invalidation cannot land in the
     * middle of a reload; the next call reloads.
     */
    public void clearCachedHSDirection(String sessionName, String sequenceName) {
        final ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);
        synchronized (context.getDirectionLock()) {
            context.setCachedHyperSwapDirectionValid(false);
        }
    }

    /**
     * Handlers are keyed by descriptor ID for ZOS_IP and by a default ZOSID for ZOS_NATIVE, which
     * is only added when running on z/OS. Other connection types are ignored. A handler already in
     * the map for a key is kept.
     */
    @Override
    public void startup() {
        final String METHOD = "ZOSHyperswapManager startup()";
        Log.entry(this, "ZOSHyperswapManager startup()");

        // clear the short name map
        shortNameMap.clear();

        ZOSID zosid;
        String type;
        ZOSIPConnectionDescriptor descriptor;
        ZOSNativeConnectionDescriptor nativeDescriptor;

        for (Connection conn : CSM.getConnectionService().getAllConnections()) {
            type = conn.getDescriptor().getTypeName();
            if ("ZOS_IP".equals(type)) {
                descriptor = (ZOSIPConnectionDescriptor) conn.getDescriptor();
                zosid = new ZOSID(Integer.toString(descriptor.getID()));
            } else if ("ZOS_NATIVE".equals(type)) {
                nativeDescriptor = (ZOSNativeConnectionDescriptor) conn.getDescriptor();
                zosid = new ZOSID();
                // native connections are local only, so they are added on z/OS and skipped elsewhere
                if( !ZOSUtility.isOperatingSystemzOS() ){
                    Log.info(this, METHOD, "Not on z/OS:" + nativeDescriptor.getDisplayName());
                    continue;
                }
            } else {
                continue;
            }

            synchronized (hyperswapHandlers) {
                if (!hyperswapHandlers.containsKey(zosid)) {
                    hyperswapHandlers.put(zosid, createZOSHyperswapHandler(zosid));
                }
            }
        }

        EventService.register(SessionOverviewEvent.class, null, this);

        synchronized (hyperswapHandlers) {
            for (ZOSHyperswapHandler hyperswapHandler : hyperswapHandlers.values()) {
                // isHsibEnabled() is the state seen last and isHSIBEnabled(timeout) queries again.
                // Only a change triggers a reconnect or disconnect; an unchanged state does
                // nothing.
                final boolean wasEnabled = hyperswapHandler.isHsibEnabled();
                final boolean hsibEnabled = hyperswapHandler.isHSIBEnabled(hyperswapHandler.getDefaultTimeout());

                // hsib went from Disabled to Enabled, do reconnect
                if (hsibEnabled && !wasEnabled) {
                    iosReconnect(hyperswapHandler.getZOSID());
                } else if (!hsibEnabled && wasEnabled) {
                    iosDisconnect(hyperswapHandler.getZOSID());
                }
            }
        }

        // start up the pinger
        pinger = new PeriodicPinger();
        pinger.start();

        Log.trace(this, METHOD, "Startup Completed Successfully.");
        Log.exit(this, METHOD);
    }

    /**
     * Without the timeout property the handler's own defaults are used. With it, the configured
     * value (default 90000 ms) is used, and a negative value becomes 1, so -5 gives 1. sus_timeout
     * (default 120000 ms) is read every time but only passed in the overloaded branch.
     */
    private ZOSHyperswapHandler createZOSHyperswapHandler(ZOSID zosid) {
        // constructing the hyperswap handler
        final String METHOD = "createZOSHyperswapHandler";
        final String timeout = CSMConfiguration.get("com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler.ZOSHyperswapHandler.timeout");
        ZOSHyperswapHandler hyperswapHandler;
        long susTimeout = CSMConfiguration.get("com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler.ZOSHyperswapHandler.sus_timeout", 120_000L);
        if (timeout == null) {
            hyperswapHandler = new ZOSHyperswapHandler(this, zosid);
        } else {
            long lTimeout = CSMConfiguration.get("com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler.ZOSHyperswapHandler.timeout", 90_000L);
            if (lTimeout < 0) {
                lTimeout = 1;
            }
            Log.info(this, METHOD, "Timeout was overloaded to: " + lTimeout);
            hyperswapHandler = new ZOSHyperswapHandler(this, zosid, lTimeout, susTimeout);
        }
        return hyperswapHandler;
    }

    /**
     * In order to keep up to date with device changes, the PathPinger needs to be checked periodically.
     * If the device map is updated, the new list will not have been pthpinged
     *
     */
    public class PeriodicPathPinger extends PeriodicPinger {
        private static final int MAX_WAIT_TIME = Integer.MAX_VALUE;
        private int waitTime = 7000;
        private boolean useBulk = CSMConfiguration.get("com.ibm.csm.server.session.ZOSHyperswapManager.path.forceUseBulk", true);
        boolean viewAllAttached = CSMConfiguration.get("com.ibm.csm.server.session.ZOSHyperswapManager.path.queryAllAttached", false);
        /**
         * Starts false, so run() does nothing until setRunning(true) is called.
         */
        private volatile boolean isPathPingerRunning = false;
        protected AtomicBoolean forcePathPingerEvent = new AtomicBoolean(false);
        private final Object lockOnPathPinger = new Object();
        private boolean useMockValue = false;

        public PeriodicPathPinger() {
            super("PeriodicPathPinger");
        }

        @Override
        public void run() {
            final String METHOD = "PeriodicPathPinger.run()";
            Log.entry(this, METHOD);
            setUseMockValue(CSMConfiguration.get("com.ibm.csm.server.session.ZOSHyperswapManager.useMockValues", false));
            // if the setup query fails,
            // then store the return code to use it to setup the best waiting time
            int result = 0;
            int addWaitTime = 0;
            boolean firstTime = true;

            // The first loop pass reuses this list instead of querying again. After that, only a
            // change in count replaces the list.
            List<ESSVolumeIdentification> allSSIDs = ZOSConnectionFinder.getAllConnectedESSVolIDsFirstTime();
            while (isPathPingerRunning) {
                //get all connections ..
                Set<ZOSID> allIds = ZOSConnectionManager.getAllIds();

                // if there are no ssids or no connections
                if (null == allSSIDs || allIds.isEmpty()) {
                    // there is nothing to do

                } else {
                    // When no z/OS is connected, there is one extra sleep before the query is sent
                    // anyway.
                    if (!ZOSUtility.isAnyConnectedTozOS()) {
                        try {
                            sleepPathPinger();
                        } catch (InterruptedException e) {
                            break;
                        }
                    }

                    List<ESSVolumeIdentification> newSSIDs;
                    if (firstTime) {
                        newSSIDs = allSSIDs;
                        firstTime = false;
                    } else {
                        newSSIDs = ZOSConnectionFinder.getAllConnectedESSVolIDs();
                    }

                    if (allSSIDs.size() != newSSIDs.size()) {
                        Log.info(this, METHOD, "New devices detected increased size from " + allSSIDs.size() + " to " + newSSIDs.size());
                        // The list is replaced by a new copy under the same lock the sleep uses.
                        synchronized (lockOnPathPinger) {
                            allSSIDs = newSSIDs.stream().collect(Collectors.toList());
                        }
                    }

                    try {
                        for (ZOSID zosID : allIds) {
                            // In bulk mode each ZOSID gets a single query listing every device,
                            // and result keeps only the code of the last ZOSID queried. In
                            // per-device mode the codes are added together, so a nonzero total
                            // need not match any case in the switch below.
                            if (useBulk) {
                                String[] detectedDevices = new String[allSSIDs.size()];
                                for (int i = 0; i < allSSIDs.size(); i++) {
                                    detectedDevices[i] = allSSIDs.get(i).toString();
                                }

                                result = sendFiconChannelPathQuerySync(detectedDevices, zosID);
                            } else {
                                for (ESSVolumeIdentification lssSSIDs : allSSIDs) {
                                    result += sendFiconChannelPathQuerySync(
                                            new String[] {
                                                          String.valueOf(lssSSIDs)
                                            }, zosID);
                                }
                            }
                        }
                    } catch (ArrayIndexOutOfBoundsException aiobe) {
                        Log.exception(this, METHOD, aiobe);
                    }

                    // if there was an error
                    if (0 != result) {
                        Log.error(this, METHOD, "there was an error sending the FICON attach query! " + result);

                        // the cases fall through on purpose
                        switch (result) {
                        case 998:
                            Log.message(this, METHOD, new CmdResult("IWNR7098W", new String[0]));
                        case 946:
                            Log.error(this, METHOD, "HSIB is not currently running, and needs to be enabled when running IOS Apar OA52868");
                            Log.message(this, METHOD, new CmdResult("IWNR7097W", new String[0]));
                        case -555:
                        case 100:
                        case 130:
                        case 131:
                        case 222:
                            addWaitTime += 1000; // add one more second
                            break;
                        default:
                            break;
                        }
                        addWaitTime = 0;
                    } else {
                        // if success is returned reset the wait time
                        addWaitTime = 0;
                    }
                }

                try {
                    Log.debug(this, METHOD, "sleeping pinger");
                    sleepPathPinger();
                } catch (InterruptedException e) {
                    break;
                }

                // getWaitTime() also clears forcePathPingerEvent, so a forced wake-up skips
                // exactly one sleep. For example, when connected and active with no config
                // override, the next wait is 300000 + addWaitTime ms.
                waitTime = getWaitTime() + addWaitTime;
                if (waitTime > MAX_WAIT_TIME) {
                    waitTime = MAX_WAIT_TIME;
                }

            }
            Log.exit(this, METHOD, result);
        }

        /**
         * Acts on the outer pathPinger field, and only while it is running and HA is active.
         * Otherwise the call is ignored.
         */
        public void wakeUpPathPinger() {
            if (pathPinger != null && pathPinger.isPathPingerRunning && getHaMgr().isActive()) {
                pathPinger.forceEvent();
            }
        }

        /**
         * Returns at once without waiting while the force flag is set. The flag is cleared only in
         * getWaitTime(). An interrupt restores the thread's interrupted status and clears the
         * running flag before rethrowing, so the run loop exits.
         */
        protected void sleepPathPinger() throws InterruptedException {
            synchronized (lockOnPathPinger) {
                if (!forcePathPingerEvent.get()) {
                    try {
                        lockOnPathPinger.wait(waitTime);
                    } catch (InterruptedException e) {
                        // Timeout or interrupted.
                        Log.exception(this, "run", e);
                        Thread.currentThread().interrupt(); // Set the interrupted status of the current thread to TRUE
                        this.isPathPingerRunning = false;
                        throw e;
                    }
                } // else case goes to here and doesn't wait.
            }
        }

        /**
         * Waits 5 min when connected to z/OS and HA is active, and 1 h otherwise. The interval
         * property overrides both.
         */
        private int getWaitTime() {
            final String METHOD = "getWaitTime";

            int wait = 300000; // default to 5min

            if (!ZOSUtility.isAnyConnectedTozOS() || !CSM.getHaManager().isActive()) {
                // if we are not connected to zOS or not active, then we can use 1hr
                wait = 3600000;
                Log.trace(this, METHOD, "Setting wait time to: " + wait);
            }

            forcePathPingerEvent.set(false);

            return CSMConfiguration.get("com.ibm.csm.server.session.ZOSHyperswapManager.zOSFiconChannelPathPoller.interval", wait);
        }

        /**
         * The flag is set under the lock before notifying, so a thread that has not reached wait()
         * yet still sees it and skips the wait.
         */
        @Override
        protected void forceEvent() {
            synchronized (lockOnPathPinger) {
                forcePathPingerEvent.set(true);
                lockOnPathPinger.notifyAll();
            }
        }

        /**
         * Clears the running flag and then wakes the thread, so the loop ends without waiting out
         * its current interval.
         */
        @Override
        public synchronized void stopThread() {
            Log.info(this, "stopThread()", "Stopping PeriodicPathPinger");
            setRunning(false);
            forceEvent();
        }

        @Override
        public void setRunning(boolean running) {
            this.isPathPingerRunning = running;
        }

        public boolean isRunning() {
            return isPathPingerRunning;
        }

        public boolean isUseMockValue() {
            return useMockValue;
        }

        public void setUseMockValue(boolean useMockValue) {
            this.useMockValue = useMockValue;
        }

    }

    /**
     * Get the path pinger.
     *
     * @return a PeriodicPathPinger.
     */
    public PeriodicPathPinger getPathPinger() {
        return pathPinger;
    }

    /**
     * Setting the field to null makes later wakeUpPathPinger calls do nothing. Returns false when
     * there is no path pinger.
     */
    public boolean shutdownPathPinger() {
        final String METHOD = "shutdownPathPinger()";
        Log.entry(this, METHOD);

        if (null != pathPinger) {
            pathPinger.setRunning(false);
            pathPinger.stopThread();
            pathPinger = null;
            return true;
        } else {
            Log.exit(this, METHOD, "Is path pinger running: " + (null == pathPinger ? "false" : this.pathPinger.isPathPingerRunning));
            return false;
        }
    }

    /**
     * This is the object which queries each of the z/OS which CSM is connected to, looking for information regarding HyperSwap.
     */
    public class PeriodicPinger extends Thread {
        private int waitTime = 1000;
        /**
         * Starts true, so run() begins looping as soon as the thread starts.
         */
        private volatile boolean isRunning = true;
        private AtomicBoolean forceEvent = new AtomicBoolean(false);
        private AtomicBoolean pingOnly = new AtomicBoolean(false);
        private final Object lock = new Object();

        /**
         * Constructor for PeriodicPinger.
         *
         * @param methodName java.lang.String
         */
        public PeriodicPinger(String methodName) {
            super(methodName);
        }

        /**
         * Constructor for PeriodicPinger.
         */
        public PeriodicPinger() {
            this("PeriodicPinger");
        }

        /**
         * This method runs in a loop while the pinger is running, querying the z/OS system to determine if HyperSwap is running,
         * and whether the IOS/GM address space are enabled and running.
         */
        @Override
        public void run() {
            final String METHOD = "PeriodicPinger.run()";
            Log.entry(this, METHOD);

            if (isRunning && ZOSUtility.isAnyConnectedTozOS() && getHaMgr().isActive()) {
                ZOSHyperswapManager.this.pingAllSessions();
            }

            SessionList sessionList = getSessionMgr().getSessionOverviews();
            SessionOverview[] overviews = sessionList.getOverviews();

            for (int i = 0; i < overviews.length; i++) {
                final String sessionName = overviews[i].getSessionName();

                final List<String> sequences = findHSSequences(sessionName);
                for (String sequenceName : sequences) {
                    if (isManageableByHyperswap(overviews[i], sequenceName)) {

                        if (!overviews[i].getState().equals("Defined")) {
                            try {
                                ZOSHyperswapManager.this.runHSIBStateCheck(sessionName, false, sequenceName);
                            } catch (PingFailedException e) {
                                forceEvent();
                            }
                        }
                    }
                }
            }

            while (isRunning) {
                // while not connected to zOS, back off doubling the wait up to 5min
                if (!ZOSUtility.isAnyConnectedTozOS()) {
                    synchronized (lock) {
                        if (!forceEvent.get()) {
                            try {
                                lock.wait(waitTime);
                            } catch (InterruptedException e) {
                                // Timeout or interrupted.
                                Log.exception(this, "run", e);
                                Thread.currentThread().interrupt(); // Set the interrupted status of the current thread to TRUE
                                break;
                            }
                        } // else case goes to here and doesn't wait.
                    }

                    waitTime *= 2;
                    if (waitTime > 300000) {
                        waitTime = 300000;
                    }
                    // nothing to do until we are connected to zOS
                } else {
                    // Both flags are read for this pass and then cleared, so each forced request
                    // is handled by one pass.
                    determineWhetherIOSISRunning(forceEvent.get(), pingOnly.get());
                    forceEvent.set(false);
                    pingOnly.set(false);
                }

                // every 15s we should do this.. (do not ping if not needed)
                synchronized (lock) {
                    try {
                        if (!forceEvent.get()) {
                            lock.wait(15000L);
                        }
                    } catch (InterruptedException e) {
                        // Timeout or interrupted.
                        Log.exception(this, METHOD, e);
                        Thread.currentThread().interrupt(); // Set the interrupted status of the current thread to TRUE
                        break;
                    }
                }
            }
            Log.exit(this, METHOD);
        }

        /**
         * Stops the periodic pinger.
         */
        public synchronized void stopThread() {
            Log.info(this, "stopThread()", "Stopping PeriodicPinger");
            setRunning(false);
            forceEvent();
        }

        /**
         * This causes the periodic pinger to wake up on it's own.
         */
        protected void forceEvent() {
            final String METHOD = "forceEvent";
            Log.entry(this, METHOD, "entry");

            synchronized (lock) {
                // Interrupt the thread sleep.
                forceEvent.set(true);
                lock.notifyAll();
            }
        }

        /**
         * pingOnly makes the next pass skip reconnect and disconnect but still ping the sessions.
         */
        protected void forceEventAndPingOnly() {
            final String METHOD = "forceEventAndPingOnly";
            Log.entry(this, METHOD, "entry");

            synchronized (lock) {
                // Interrupt the thread sleep.
                forceEvent.set(true);
                pingOnly.set(true);
                lock.notifyAll();
            }
        }

        /**
         * Sets the running.
         *
         * @param aRunning The running to set
         */
        public void setRunning(boolean aRunning) {
            isRunning = aRunning;
        }

    }

    /**
     * Ignored when there is no pinger, when it has stopped, or when HA is not active.
     */
    public void wakeUpPinger(boolean pingOnly) {
        if (pinger != null && pinger.isRunning && getHaMgr().isActive()) {
            if (pingOnly) {
                pinger.forceEventAndPingOnly();
            } else {
                pinger.forceEvent();
            }
        }
    }

    public void wakeUpPinger() {
        wakeUpPinger(false);
    }

    public void determineWhetherIOSISRunning(boolean forceEvent) {
        determineWhetherIOSISRunning(forceEvent, false);
    }

    /**
     * This method will be run in the PeriodicPinger thread in order to determine whether ios is running on the z/OS
     * @param forceEvent
     * @param pingOnly
     */
    public void determineWhetherIOSISRunning(boolean forceEvent, boolean pingOnly) {
        final String METHOD = "determineWhetherIOSISRunning";
        Log.entry(this, METHOD, "forceEvent: " + forceEvent + " pingOnly: " + pingOnly);
        Set<ZOSID> allIds = ZOSConnectionManager.getAllIds();
        for (ZOSID id : allIds) {
            ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(id);
            if (hyperswapHandler == null) {
                continue;
            }

            boolean oldHSIBEnabled = hyperswapHandler.isHsibEnabled();

            boolean hsibEnabled = hyperswapHandler.isHSIBEnabled(hyperswapHandler.getDefaultTimeout());

            Log.trace(this, METHOD, "oldHSIBEnabled: " + oldHSIBEnabled + " hsibEnabled: " + hsibEnabled);

            // If the state of the HSIB address space has changed, then we should send an event and update the status flag
            if ((oldHSIBEnabled != hsibEnabled) || forceEvent) {
                if (!pingOnly) {
                    Log.info(this, METHOD, "HSIB changed state: " + (oldHSIBEnabled != hsibEnabled) + " or forcevent " + forceEvent);
                    // First we want to issue a reconnect, since we've had a change of state
                    if (hsibEnabled) {
                        iosReconnect(hyperswapHandler.getZOSID());
                    } else {
                        iosDisconnect(hyperswapHandler.getZOSID());
                    }
                }
                // Then we want to ping all the hyperswap sessions to get the latest information from the z/OS system.
                if (hsibEnabled && getHaMgr().isActive()) {
                    Log.trace(this, METHOD, "ping all the sessions");
                    ZOSHyperswapManager.this.pingAllSessions(pingOnly);
                }
            }

        }

        Log.exit(this, METHOD);
    }

    /**
     * Threads are stopped by clearing their flag and waking them; this does not wait for them to
     * finish. The handlers are then shut down and the maps emptied.
     */
    @Override
    public void shutdown() {
        Log.entry(this, "shutdown()");

        if (pinger != null) {
            pinger.setRunning(false);
            pinger.stopThread();
            pinger = null;
        }

        if (pathPinger != null) {
            pathPinger.setRunning(false);
            pathPinger.stopThread();
            pathPinger = null;
        }

        synchronized (hyperswapHandlers) {
            for (ZOSHyperswapHandler hyperswapHandler : hyperswapHandlers.values()) {
                if (hyperswapHandler != null) {
                    hyperswapHandler.shutdown();
                }
            }
            hyperswapHandlers.clear();
        }

        shortNameMap.clear();

        Log.exit(this, "shutdown()");
    }

}
